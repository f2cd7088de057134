/*
 * Holds a part's changeable listening values; the second constructor copies them into a new
 * object.
 */
package com.database

class PartVariableData(
        val id: Int,
        var lstnTime: Float,
        var lastVisit: Int,
        var playerPos: Long){
    constructor(part: PartVariableData) : this(id = part.id, lstnTime = part.lstnTime, lastVisit = part.lastVisit, playerPos = part.playerPos)
}
