/*
 * Decodes little-endian binary trend and signal records into TrendData and SignalData objects.
 * Each public load method wraps the byte array and reads a fixed sequence of header fields. It
 * resolves the embedded configuration and unit UUIDs through the injected db and units lookups. It
 * then hands the rest of the buffer to uncompress, which either returns the same buffer or
 * inflates the zlib payload into a new one. The value loop reads from whichever buffer comes back,
 * so the header must be fully consumed, in exactly this order, first.
 */
package de.cyridex.opc.device.smartcheck.data;

import de.cyridex.commons.utils.bytes.ByteTool;
import de.cyridex.opc.device.smartcheck.SmartCheckDB;
import de.cyridex.opc.device.smartcheck.unit.SmartCheckUnits;
import de.fis_services.synergia.CharacteristicValueConfigType;
import de.fis_services.synergia.MeasurementConfigType;

import java.beans.ConstructorProperties;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class DataLoader {

    /**
     * Codes for the header compression field; uncompress accepts only NONE and ZLIB and throws for
     * every other value.
     */
    public static final int COMPRESSION_UNKNOWN = 0;
    public static final int COMPRESSION_NONE = 1;
    public static final int COMPRESSION_ZLIB = 2;
    public static final int COMPRESSION_INT24 = 3;
    public static final int COMPRESSION_GZIP = 4;


    /**
     * Byte counts after which readUuid inserts a dash, giving the 8-4-4-4-12 hex grouping of a
     * 16-byte UUID.
     */
    static final int[] uuidBreaks = new int[]{4, 6, 8, 10};

    private final SmartCheckDB db;
    private final SmartCheckUnits units;

    public TrendData loadTrendData(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        return loadTrendData(bb);
    }

    private TrendData loadTrendData(ByteBuffer bb) {
        // Set before the first read because ByteBuffer.wrap starts big-endian; the trend header
        // read below spans 96 bytes.
        bb.order(ByteOrder.LITTLE_ENDIAN);

        TrendData td = new TrendData();
        td.version = bb.getShort();
        td.headerSize = bb.getShort();
        td.compression = bb.getInt();
        td.cvconfig = db.get(readUuid(bb), CharacteristicValueConfigType.class);
        td.trendUuid = readUuid(bb);
        td.firstTimestamp = bb.getLong();
        td.lastTimestamp = bb.getLong();
        td.unit = units.getUnitById(readUuid(bb));
        td.lowerPreAlarmLevel = bb.getDouble();
        td.valueCount = bb.getInt();
        td.byteCount = bb.getInt();
        bb.getInt(); // ignore
        td.dataChecksum = bb.getShort();
        td.headerChecksum = bb.getShort();

        // Afterwards bb sits at the first value: for uncompressed data it is the same buffer just
        // past the header, for zlib a new buffer holding only the inflated values.
        bb = uncompress(bb, td.compression, td.byteCount,
                td.valueCount * TrendData.TrendValue.SIZE_OF);

        for(int idx = 0; idx < td.valueCount; idx++) {
            // Each value consumes 32 bytes; newValue supplies the instance that
            // loadValueFromByteBuffer fills.
            td.values.add(loadValueFromByteBuffer(bb, td.newValue()));
        }

        return td;
    }

    public SignalData loadSignalData(byte[] bytes) {
        return loadSignalData( ByteBuffer.wrap(bytes) );
    }

    private SignalData loadSignalData(ByteBuffer bb) {
        SignalData sd = new SignalData();

        // The signal header read below spans 120 bytes, little-endian like the trend header.
        bb.order(ByteOrder.LITTLE_ENDIAN);

        /* --- header --- */
        sd.version = bb.getShort();
        sd.headerSize = bb.getShort();
        sd.signal = bb.getInt();
        sd.measurementConfig = db.get(readUuid(bb), MeasurementConfigType.class);
        sd.measurementId = readUuid(bb);
        sd.deltaX = bb.getDouble();
        sd.scalingFactor = bb.getDouble();
        sd.offset = bb.getDouble();
        sd.timestamp = bb.getLong();
        sd.unit = units.getUnitById(readUuid(bb));
        sd.compression = bb.getInt();
        sd.sampleType = bb.getInt();
        sd.sampleCount = bb.getLong();
        sd.byteCount = bb.getLong();
        bb.getInt(); // ignore 4bytes
        sd.dataChecksum = bb.getShort();
        sd.headerChecksum = bb.getShort();

        /* --- data --- */
        sd.samples = new double[(int)sd.sampleCount];
        // The expected inflated size is sampleCount times the per-type width, so 1000 TYPE_SHORT
        // samples expect 2000 bytes.
        bb = uncompress(bb, sd.compression, sd.byteCount, sd.sampleCount *  sd.getSampleSize() );

        for(int idx = 0; idx < sd.sampleCount; idx++) {
            // loadValue decodes one sample according to sampleType and advances bb; a raw short of
            // 250 with scaling factor 0.004 stores 1.0.
            sd.samples[idx] = sd.loadValue(bb) * sd.getScalingFactor();
        }

        return sd;
    }

    private static TrendData.TrendValue loadValueFromByteBuffer(ByteBuffer bb, TrendData.TrendValue tv) {
        tv.timestamp = bb.getLong();
        tv.value = bb.getDouble();
        tv.mainAlarmLevel = bb.getDouble();
        tv.preAlarmLevel = bb.get();
        tv.alarmStatus = bb.get();
        tv.learning_mode_active = bb.get() != 0;
        // Padding byte skipped so speed is read from the following four bytes.
        bb.get(); // ignore
        tv.speed = bb.getFloat();

        return tv;
    }

    /* --- helpers --- */

    private static String readUuid(ByteBuffer bb) {
        // Consumes exactly 16 bytes; each becomes two hex digits, zero-padded so 0x0A gives 0A
        // rather than A, and the four dashes make a 36-character result.
        byte[] bytes = new byte[16];
        bb.get(bytes);

        StringBuffer uuid = new StringBuffer(16);
        int pos = 0;
        for(byte b : bytes) {
            String hex = Integer.toHexString(ByteTool.unsignByte(b));
            if( hex.length() == 1 ) {
                uuid.append('0');
            }
            uuid.append(hex);
            pos++;

            for(int bpos : uuidBreaks) {
                if( pos == bpos) {
                    uuid.append("-");
                }
            }
        }

        return uuid.toString().toUpperCase();
    }

    /**
     * bytecount is the compressed length to consume from bb, and expect is the exact decompressed
     * length the values need.
     */
    private static ByteBuffer uncompress(ByteBuffer bb, int compression, long bytecount, long expect) {
        switch (compression) {
            case COMPRESSION_NONE:
                return bb;

            case COMPRESSION_ZLIB:
                return uncompressZlib(bb, bytecount, expect);
        }

        throw new UnsupportedOperationException("compression not supported: " + compression);
    }

    private static ByteBuffer uncompressZlib(ByteBuffer bb, long sourceBytes, long targetBytes) {
        // Reads exactly sourceBytes from the current position, so bb must sit just after the
        // header.
        byte[] deflated = new byte[(int)sourceBytes];
        bb.get(deflated);

        Inflater inf = new Inflater();
        inf.setInput(deflated);

        byte[] b = new byte[(int)targetBytes];
        try {
            // Output shorter than the expected value payload is rejected, and malformed zlib input
            // surfaces as DataFormatException.
            if (inf.inflate(b) < b.length) {
                throw new IllegalArgumentException("zlib data truncated, expected " + targetBytes + " bytes");
            }
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("zlib data corrupt", e);
        } finally {
            // Releases the Inflater's native memory on success and on each exception path.
            inf.end();
        }

        ByteBuffer bbret = ByteBuffer.wrap(b);
        // Without this the new buffer would default to big-endian and misread the little-endian
        // values.
        bbret.order(bb.order());

        return bbret;
    }

    /**
     * db resolves configuration UUIDs and units resolves unit UUIDs while each record is read.
     */
    @ConstructorProperties({"db", "units"})
    public DataLoader(SmartCheckDB db, SmartCheckUnits units) {
        this.db = db;
        this.units = units;
    }
}
