package com.welbenex.ecs.exec;

/**
 * The XML PARSE processing contract that XmlParseAction implements; it declares nothing of its
 * own.
 */
interface XmlParseConstants {
}
