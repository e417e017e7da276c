package org.bradetia.jdict;

/**
 * Data schema a process state evaluator is bound to. It is only held by its users; no member is
 * read from it.
 */
public class Schema
{
}
