/*
 * Holds one string that writeData sends with writeUTF and readData replaces with the value from
 * readUTF. The no-argument constructor starts from an empty string, ready to be filled by
 * readData.
 */
package ch.abacus.java.io;

import javax.annotation.Nonnull;

/**
 * Wraps an utf8 string to provide a rudimentary DataProvider implementation
 */
public class StringDataProvider implements DataProvider{

    private String mValue;

    public StringDataProvider(@Nonnull String value) {
        mValue = value;
    }

    public StringDataProvider() {
        mValue = "";
    }

    @Override
    public void writeData(DataWriter<?> out) {
        out.writeUTF(mValue);
    }

    @Override
    public void readData(DataReader in) {
        mValue = in.readUTF();
    }

    @Nonnull
    public String getValue() {
        return mValue;
    }

    public void setValue(@Nonnull String value) {
        mValue = value;
    }
}
