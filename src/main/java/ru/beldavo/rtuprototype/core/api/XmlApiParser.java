/*
 * XmlParser specialization whose parse result is an Intent supplied at construction.
 */
package ru.beldavo.rtuprototype.core.api;

import android.content.Intent;

import ru.beldavo.rtuprototype.common.XmlParser;

public abstract class XmlApiParser extends XmlParser<Intent> {

    public XmlApiParser(Intent result) {
        super(result);
    }
}
