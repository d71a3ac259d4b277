package com.example.tiviplex

import kotlin.Pair

/**
 * Visible only in this file; extras is an ordered list, so duplicate keys are kept.
 */
private data class XtreamParts(val server: String, val user: String, val pass: String, val path: String, val extras: List<Pair<String, String>>)
