package com.syrorio.jbroker.web;

/**
 * Anchors the runtime's message bundle: <code>Messages.properties</code> lies in this package.
 */
public final class Version
{
    private Version()
    {
    }
}
