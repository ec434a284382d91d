package com.syrorio.jbroker.web.encoding;

/**
 * A registry of type mappings, handed to the message streams.
 */
public interface TypeMappingRegistry
{
}
