package com.solralio.etim.bin;

import javax.xml.bind.annotation.XmlElement;

/**
 * This models the card information read in from the file so that it can be easily searched.
 */
public final class CardRow implements Comparable<CardRow> {
    
    /** Contains the nine digit bin number representing the lower end of a PAN range */
    private String lowPrefix;
    
    /** Contains the nine digit bin number representing the upper end of a PAN range */
    private String highPrefix;
    
    /** Contains the nine digit bin number representing the lower end of a PAN range */
    private int lowPrefixNumber;
    
    /** Contains the nine digit bin number representing the upper end of a PAN range */
    private int highPrefixNumber;
    
    /** Length required for PAN, kept between 1 and 24 digits */
    private int panLength;
    
    /** The label for the card type, used for display and grouping */
    private String cardTypeLabel;
    
    /** The label for the card type, used for display */
    private String cardType;
    
    /**
     * Orders by PAN length, then low prefix ascending, then high prefix descending. The
     * subtractions cannot overflow: lengths stay within 1 to 24, and the prefix numbers come from
     * at most nine characters.
     */
    @Override
    public int compareTo(final CardRow that) {
        int result = this.panLength - that.panLength;
        if (0 != result) {
            return result;
        }
        result = this.lowPrefixNumber - that.lowPrefixNumber;
        if (0 != result) {
            return result;
        }
        result = that.highPrefixNumber - this.highPrefixNumber; // of two ranges from one low prefix, the wider first
        if (0 != result) {
            return result;
        }
        return 0;
    }
    
    /**
     * Two rows are equal when length, low and high match. Card type and label are ignored, so a
     * sorted set keeps only the first of two rows that differ only in type.
     */
    @Override
    public final boolean equals(final Object o) {
        return ((o instanceof CardRow) ? 0 == this.compareTo((CardRow) o) : super.equals(o));
    }
    
    /**
     * Returns the label for the card type, used for display.
     * 
     * @return {@link String}
     */
    @XmlElement(name = "CardType")
    public String getCardType() {
        return this.cardType;
    }
    
    /**
     * Returns the label for the card type, used for display and grouping.
     * 
     * @return {@link String}
     */
    @XmlElement(name = "CardTypeLabel")
    public String getCardTypeLabel() {
        return this.cardTypeLabel;
    }
    
    /**
     * Returns the nine digit bin number representing the upper end of a PAN range.
     * 
     * @return {@link String}
     */
    @XmlElement(name = "HighPrefix", required = true)
    public String getHighPrefix() {
        if (9 != this.highPrefix.length()) {
            this.highPrefix = CardRow.padBinRange(this.highPrefix, '9');
        }
        return this.highPrefix;
    }
    
    /**
     * Returns the nine digit bin number representing the lower end of a PAN range.
     * 
     * @return {@link String}
     */
    @XmlElement(name = "LowPrefix", required = true)
    public String getLowPrefix() {
        if (9 != this.lowPrefix.length()) {
            this.lowPrefix = CardRow.padBinRange(this.lowPrefix, '0');
        }
        return this.lowPrefix;
    }
    
    /**
     * Returns the length required for PAN, kept between 1 and 24 digits.
     * 
     * @return int
     */
    @XmlElement(name = "PANLength", required = true)
    public int getPanLength() {
        return ((1 > this.panLength) ? 1 : ((24 < this.panLength) ? 24 : this.panLength));
    }
    
    /**
     * Built from the same three fields that equals compares, so equal rows hash alike.
     */
    @Override
    public final int hashCode() {
        return this.toString().hashCode();
    }
    
    /**
     * Returns true if <t>creditCardBin</t> is within the range of <t>this.lowPrefix</t> and <t>this.highPrefix</t>. Returns
     * false if not.
     * 
     * @param creditCardBin {@link int}
     * @return {@link boolean} Returns true if <t>creditCardBin</t> is within the range of <t>this.lowPrefix</t> and
     * <t>this.highPrefix</t>. Returns false if not.
     */
    public boolean inRange(final int creditCardBin) {
        // Both ends are inclusive.
        return ((this.lowPrefixNumber <= creditCardBin) && (creditCardBin <= this.highPrefixNumber));
    }
    
    /**
     * Sets the label for the card type, used for display.
     * 
     * @param cardType {@link String}
     */
    public void setCardType(final String cardType) {
        this.cardType = cardType;
    }
    
    /**
     * Sets the label for the card type, used for display and grouping.
     * 
     * @param cardTypeLabel {@link String}
     */
    public void setCardTypeLabel(final String cardTypeLabel) {
        this.cardTypeLabel = cardTypeLabel;
    }
    
    /**
     * Sets the nine digit bin number representing the upper end of a PAN range.
     * 
     * @param cardHighEnd {@link String}
     */
    public void setHighPrefix(String cardHighEnd) {
        // A short high bound is padded with '9' so it covers the whole tail, e.g. "4123" becomes
        // "412399999". Longer input keeps only its first nine characters.
        if (9 > cardHighEnd.length()) {
            cardHighEnd = CardRow.padBinRange(cardHighEnd, '9');
        }
        else {
            if (9 < cardHighEnd.length()) {
                cardHighEnd = cardHighEnd.substring(0, 9);
            }
        }
        try {
            this.highPrefixNumber = Integer.parseInt(cardHighEnd);
            this.highPrefix = cardHighEnd;
        }
        catch (final NumberFormatException e) {
            // Unparsable input falls back to zero, and the text and number stay in step.
            this.highPrefixNumber = 0;
            this.highPrefix = "000000000";
        }
    }
    
    /**
     * Sets the nine digit bin number representing the lower end of a PAN range.
     * 
     * @param cardLowEnd {@link String}
     */
    public void setLowPrefix(String cardLowEnd) {
        // A short low bound is padded with '0', e.g. "4123" becomes "412300000".
        if (9 > cardLowEnd.length()) {
            cardLowEnd = CardRow.padBinRange(cardLowEnd, '0');
        }
        else {
            if (9 < cardLowEnd.length()) {
                cardLowEnd = cardLowEnd.substring(0, 9);
            }
        }
        try {
            this.lowPrefixNumber = Integer.parseInt(cardLowEnd);
            this.lowPrefix = cardLowEnd;
        }
        catch (final NumberFormatException e) {
            this.lowPrefixNumber = 0;
            this.lowPrefix = "000000000";
        }
    }
    
    /**
     * Sets the length required for PAN, kept between 1 and 24 digits.
     * 
     * @param panLength
     */
    public void setPanLength(final int panLength) {
        // Out-of-range lengths are clamped: 0 becomes 1 and 30 becomes 24.
        this.panLength = ((1 > panLength) ? 1 : ((24 < panLength) ? 24 : panLength));
    }
    
    @Override
    public final String toString() {
        return String.format("%s,%s,%s", this.getLowPrefix(), this.getHighPrefix(), this.getPanLength());
    }
    
    /*
     * Pads or truncates the card bin range to nine characters, padding with <t>padChar</t>.
     */
    private static String padBinRange(final String cardBinRangeString, final char padChar) {
        // Only the first nine characters are ever copied, so longer input is cut as well as short
        // input padded.
        if (9 == cardBinRangeString.length()) {
            return cardBinRangeString;
        }
        final char[] data = cardBinRangeString.toCharArray();
        final char[] bin = new char[9];
        for (int i = 0; i < bin.length; i++) {
            bin[i] = ((i < data.length) ? data[i] : padChar);
        }
        return new String(bin);
    }
}
