/*
 * Holds one optional string, written as UTF data only when it is present and read back from the
 * next UTF entry; reaching the end of the data counts as no value.
 */
package ch.abacus.java.io;

import javax.annotation.Nullable;

/**
 * Like {@link StringDataProvider}, but the value may be null: it is null until readData has read
 * a string, and it stays null when the data holds none. A null value writes nothing, so it reads
 * back as null.
 */
public class NullableStringDataProvider implements DataProvider {

    @Nullable
    private String mValue;

    @Override
    public void writeData(DataWriter<?> out) {
        if (mValue != null) {
            // Writing nothing for null is what lets readData meet the end of the data and fall
            // back to null.
            out.writeUTF(mValue);
        }
    }

    @Override
    public void readData(DataReader in) {
        try {
            mValue = in.readUTF();
        } catch (EOFRuntimeException e) {
            // Only the end of the data maps to null; any other failure of readUTF passes through.
            mValue = null;
        }
    }

    @Nullable
    public String getValue() {
        return mValue;
    }
}
