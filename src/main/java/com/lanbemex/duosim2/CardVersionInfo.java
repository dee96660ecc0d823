/*
 * Splits a dash-separated version string from a card into card, type and version fields, plus any
 * remaining parts kept as otherInfo. Each field can also be read or replaced through its getter
 * and setter.
 */
package com.lanbemex.duosim2;

public class CardVersionInfo {
	private String cardIdentify;
	private String typeIdentify;
	private String verString;
	private String otherInfo;
	
	public CardVersionInfo() {
		cardIdentify = null;
		typeIdentify = null;
		verString = null;
		otherInfo = null;
	}
	
	/**
	 * The bytes are decoded with the platform default charset before parsing.
	 */
	public CardVersionInfo(byte [] data) {
		this(new String(data));
	}
	
	public CardVersionInfo(String verStrings) {
		this();
		// For example, "A-B-1.0-x-y" gives cardIdentify A, typeIdentify B, verString 1.0 and
		// otherInfo "x-y". Fewer than three parts leaves every field null.
		String tmp[] = verStrings.split("-");
		if(tmp.length >= 3) {
			this.cardIdentify = tmp[0];
			this.typeIdentify = tmp[1];
			this.verString = tmp[2];
			
			if (tmp.length >= 4) {
				this.otherInfo = "";
				// Rejoins parts from index 3 with dashes, so dashes inside the extra info survive
				// and no trailing dash is added.
				for (int i = 3; i < tmp.length; i++) {
					this.otherInfo += tmp[i];
					
					if (i < tmp.length - 1)
						this.otherInfo += "-";
				}
			}
		}
	}
	
	public String getCardIdentify() {
		return cardIdentify;
	}

	public void setCardIdentify(String cardIdentify) {
		this.cardIdentify = cardIdentify;
	}

	public String getTypeIdentify() {
		return typeIdentify;
	}

	public void setTypeIdentify(String typeIdentify) {
		this.typeIdentify = typeIdentify;
	}

	public String getVerString() {
		return verString;
	}

	public void setVerString(String verString) {
		this.verString = verString;
	}

	public String getOtherInfo() {
		return otherInfo;
	}

	public void setOtherInfo(String otherInfo) {
		this.otherInfo = otherInfo;
	}

	@Override
	public String toString() {
		return "CardVersionInfo [cardIdentify=" + cardIdentify + ", typeIdentify=" + typeIdentify + ", verString="
				+ verString + ", otherInfo=" + otherInfo + "]";
	}
}
