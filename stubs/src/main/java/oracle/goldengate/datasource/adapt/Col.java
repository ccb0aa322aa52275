/*
 * Stand-in for the replication host's Col: one column of an operation, with its before and
 * after values. A binary column's value text is base64, and getBinary() gives its bytes.
 */
package oracle.goldengate.datasource.adapt;

import java.util.Base64;
import java.util.Map;

import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsType;

public class Col {
    /** A column's value in one image: its text, null for a NULL or an absent value. */
    public static class Value {
        private final String text;
        private final boolean binary;

        Value(String text, boolean binary) {
            this.text = text;
            this.binary = binary;
        }

        public boolean isValueNull() {
            return text == null;
        }

        public boolean hasBinaryValue() {
            return binary && text != null;
        }

        public byte[] getBinary() {
            return Base64.getDecoder().decode(text);
        }
    }

    private final ColumnMetaData meta;
    private final boolean hasBefore;
    private final boolean hasAfter;
    private final Value before;
    private final Value after;

    Col(ColumnMetaData meta, Map<String, String> beforeImage, Map<String, String> afterImage) {
        this.meta = meta;
        String name = meta.getOriginalColumnName();
        boolean binary = meta.getDataType().getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_BINARY;
        this.hasBefore = beforeImage != null && beforeImage.containsKey(name);
        this.hasAfter = afterImage != null && afterImage.containsKey(name);
        this.before = new Value(hasBefore ? beforeImage.get(name) : null, binary);
        this.after = new Value(hasAfter ? afterImage.get(name) : null, binary);
    }

    public String getOriginalName() {
        return meta.getOriginalColumnName();
    }

    public ColumnMetaData getMeta() {
        return meta;
    }

    public DsType getDataType() {
        return meta.getDataType();
    }

    public Value getBefore() {
        return before;
    }

    public Value getAfter() {
        return after;
    }

    public String getBeforeValue() {
        return before.text;
    }

    public String getAfterValue() {
        return after.text;
    }

    public boolean hasBefore() {
        return hasBefore;
    }

    /** The before image holds the column; its value may be NULL. */
    public boolean hasBeforeValue() {
        return hasBefore;
    }

    /** The after image holds the column; its value may be NULL. */
    public boolean hasAfterValue() {
        return hasAfter;
    }

    /** The column is absent from the after image. */
    public boolean isMissing() {
        return !hasAfter;
    }
}
