package com.talvelio.common.util

import com.exception.ELog
import com.exception.EelException
import org.w3c.dom.Document
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory

/** Parses a lesson text into a DOM Document; null when it is not well-formed XML. */
object XMLParser
{
    fun getDocument(xml: String): Document?
    {
        // Any failure, whether parser setup, malformed text or a read error, is logged and ends in
        // null, so callers must check for null.
        return try
        {
            // A new factory on each call, with default settings apart from ignoring comments.
            val factory = DocumentBuilderFactory.newInstance()
            // the lesson's root element must be the document's first child
            factory.isIgnoringComments = true
            factory.newDocumentBuilder().parse(InputSource(StringReader(xml)))
        }
        catch (e: Exception)
        {
            ELog.Log("*** lesson xml parse error ***")
            ELog.Log(EelException.GetErrorInfo(e))
            null
        }
    }
}
