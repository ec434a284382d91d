package com.syrorio.b2b.rt.util;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

/**
 * The data of an attachment, with its content type and name.
 */
public class GNVAttachmentDataSource extends ByteArrayDataSource {
    public GNVAttachmentDataSource(String asType, String asName, byte[] aData) {
        super(aData, asType);
        setName(asName);
    }

    public static DataHandler createDataHandler(String asType, String asName, byte[] aData) {
        return new DataHandler(new GNVAttachmentDataSource(asType, asName, aData));
    }
}
