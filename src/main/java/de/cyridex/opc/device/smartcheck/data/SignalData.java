/*
 * Holds one decoded signal record: the header fields, which DataLoader assigns directly through
 * package-private access, plus the scaled samples array. sampleType selects both the byte width
 * used to size the decompressed payload and the decoding loadValue applies to each sample.
 * Lombok's @Data adds accessors, equals, hashCode and toString.
 */
package de.cyridex.opc.device.smartcheck.data;

import de.cyridex.commons.utils.bytes.ByteTool;
import de.cyridex.opc.device.smartcheck.unit.SCUnit;
import de.fis_services.synergia.MeasurementConfigType;
import lombok.Data;

import java.nio.ByteBuffer;

@Data
public class SignalData {

    /**
     * Codes for sampleType; TYPE_NOT_DEF and any unlisted code give width 0 in getSampleSize and
     * decode to 0.0 without reading in loadValue.
     */
    public static final int TYPE_NOT_DEF = 0;
    public static final int TYPE_BYTE = 1;
    public static final int TYPE_SHORT = 2;
    public static final int TYPE_INT = 3;
    public static final int TYPE_LONG = 4;
    public static final int TYPE_FLOAT = 5;
    public static final int TYPE_DOUBLE = 6;
    public static final int TYPE_UBYTE = 7;
    public static final int TYPE_USHORT = 8;
    public static final int TYPE_UINT = 9;
    public static final int TYPE_ULONG = 10;

    short version;
    short headerSize;
    int signal;
    String measurementId;
    double deltaX;
    double scalingFactor;
    double offset;
    long timestamp;
    int compression;
    int sampleType;
    long sampleCount;
    long byteCount;
    short dataChecksum;
    short headerChecksum;

    SCUnit unit;
    MeasurementConfigType measurementConfig;
    double[] samples;

    /**
     * Width in bytes of one sample, multiplied by sampleCount to get the inflated payload length.
     */
    public long getSampleSize() {
        switch(sampleType) {
            case TYPE_BYTE:
            case TYPE_UBYTE:
                return 1;

            case TYPE_SHORT:
            case TYPE_USHORT:
                return 2;

            case TYPE_INT:
            case TYPE_UINT:
            case TYPE_FLOAT:
                return 4;

            case TYPE_LONG:
            case TYPE_ULONG:
            case TYPE_DOUBLE:
                return 8;
        }
        return 0;
    }

    /**
     * Reads one sample at bb's position, advancing by the same width getSampleSize reports for
     * that type.
     */
    public double loadValue(ByteBuffer bb) {
        switch(sampleType) {
            case TYPE_BYTE:
                return bb.get();

            case TYPE_SHORT:
                return bb.getShort();

            case TYPE_INT:
                return bb.getInt();

            case TYPE_LONG:
                return bb.getLong();

            case TYPE_FLOAT:
                return bb.getFloat();

            case TYPE_DOUBLE:
                return bb.getDouble();

            case TYPE_UBYTE:
                return ByteTool.unsignByte(bb.get());
            case TYPE_USHORT:
                return ByteTool.unsignShort(bb.getShort());

            case TYPE_UINT:
                // Widening to long keeps the unsigned value, so an int of -1 becomes 4294967295.
                return Integer.toUnsignedLong(bb.getInt());

            case TYPE_ULONG:
                // Going through the unsigned decimal string keeps values above Long.MAX_VALUE, so
                // -1 becomes about 1.8446744073709552E19 instead of -1.0.
                return Double.parseDouble(Long.toUnsignedString(bb.getLong()));

        }
        return 0.0;
    }
}
