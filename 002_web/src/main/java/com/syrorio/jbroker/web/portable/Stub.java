package com.syrorio.jbroker.web.portable;

/**
 * A generated client stub of a service.
 */
public interface Stub
{
}
