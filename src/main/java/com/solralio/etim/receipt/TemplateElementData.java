package com.solralio.etim.receipt;

import com.solralio.etim.common.Strings;

/**
 * One user-configurable .tdf line: KEY=USER, then comma-separated values, each tagged by a suffix
 * such as (TYPE) or (MIN).
 */
public class TemplateElementData {

	private String _strKey; // the element that is to be substituted for a user provided value.
	private String _strType; // the type of user provided value (numeric, string, image, etc.)
	private String _strValue; // the user provided value
	private String _strDisplayName; // the user friendly display name
	private int _iMinValue;
	private int _iMaxValue;
	private String _strLanguage;

	/**
	 * Expects "=" before the first ","; parseData only passes lines that contain both.
	 */
	public TemplateElementData(String data) throws InvalidTemplateDefinitionDataException {
		if (null == data) {
			throw new IllegalArgumentException("");
		}

		int iEqualsIndex = data.indexOf("=");
		int iCommaIndex = data.indexOf(",");

		// Store the key of the .tdf
		String strKey = data.substring(0, iEqualsIndex);
		if (null != strKey) {
			this._strKey = strKey;
		}

		// Process the remaining portion of the string
		String strRemaining = data.substring(iCommaIndex + 1, data.length());

		// Values cannot contain commas. Untagged fields are ignored, suffixes match
		// case-sensitively, and a repeated tag overwrites the earlier one.
		String[] strArr = strRemaining.split(",");

		for (String curElement : strArr) {
			if (curElement.endsWith("(MIN)")) {
				// Example: 2(MIN)
				String strValue = curElement.substring(0, curElement.indexOf("("));

				_iMinValue = 0;
				try {
					// There is no trimming, so " 2(MIN)" fails. A missing MIN or MAX leaves 0.
					_iMinValue = Integer.parseInt(strValue);
				} catch (NumberFormatException nfe) {
					String strMsg = "Invalid Min value. " + nfe.getMessage();

					throw new InvalidTemplateDefinitionDataException(strMsg, nfe);
				}
			} else if (curElement.endsWith("(MAX)")) {
				// Example: 45(MAX)
				String strValue = curElement.substring(0, curElement.indexOf("("));

				_iMaxValue = 0;
				try {
					_iMaxValue = Integer.parseInt(strValue);
				} catch (NumberFormatException nfe) {
					String strMsg = "Invalid MAX value. " + nfe.getMessage();

					throw new InvalidTemplateDefinitionDataException(strMsg, nfe);
				}
			} else if (curElement.endsWith("(TYPE)")) {
				// Example: NUMERIC(TYPE)
				_strType = curElement.substring(0, curElement.indexOf("("));
			} else if (curElement.endsWith("(DEFAULT).")) {
				// Example: 12(DEFAULT).
				String strValue = curElement.substring(0, curElement.indexOf("("));

				if (false == strValue.equalsIgnoreCase("null")) {
					setValue(strValue);
				}
			} else if (curElement.endsWith("(DISPLAY STRING)")) {
				// Example: Footer 1 Image(DISPLAY STRING)
				_strDisplayName = curElement.substring(0, curElement.indexOf("(")).trim();
			} else if (curElement.endsWith("(LANGUAGE)")) {
				// Example: Spanish(LANGUAGE)
				this._strLanguage = curElement.substring(0, curElement.indexOf("(")).trim();
			}
		}
	}

	public String getDisplayString() {
		return _strDisplayName;
	}

	public String getKey() {
		return _strKey;
	}

	public String getLanguage() {
		// A blank or missing language means English.
		return Strings.isNullOrWhiteSpace(this._strLanguage) ? "English" : this._strLanguage;
	}

	public int getMaxValue() {
		return _iMaxValue;
	}

	public int getMinValue() {
		return _iMinValue;
	}

	public String getType() {
		return _strType;
	}

	public String getValue() {
		return _strValue;
	}

	public void setValue(String value) {
		_strValue = value;
	}
}
