package com.manage

// Dictionaries with a higher index in the order list come first.
class DictionaryOrderComparator(private val dictionaryOrder: ArrayList<String>) : Comparator<WordInformationManager.Dictionary>
{
    /**
     * Higher index sorts first. A URL not in the list gets index -1, so unlisted dictionaries sort
     * after listed ones and tie with each other.
     */
    override fun compare(p0: WordInformationManager.Dictionary, p1: WordInformationManager.Dictionary): Int {
        val p0Index = dictionaryOrder.indexOf(p0.url)
        val p1Index = dictionaryOrder.indexOf(p1.url)

        if (p1Index == p0Index) {
            return 0
        } else if (p1Index > p0Index) {
            return 1
        } else {
            return -1
        }
    }
}
