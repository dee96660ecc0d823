package com.lanbemex.duosim2;

/**
 * The card's state as read by SimChannelApi.proCardInfoResponse. A current used slot of -1
 * means the queen SIM is in use.
 */
public class CardInfo {
	boolean activated;
	int usedSlot;
	int totalSlot;
	int currentUsedSlot;
	boolean queen;
	int preloadStatus;

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public void setUsedSlot(int usedSlot) {
		this.usedSlot = usedSlot;
	}

	public void setTotalSlot(int totalSlot) {
		this.totalSlot = totalSlot;
	}

	public void setCurrentUsedSlot(int currentUsedSlot) {
		this.currentUsedSlot = currentUsedSlot;
	}

	public int getCurrentUsedSlot() {
		return currentUsedSlot;
	}

	public void setQueen(boolean queen) {
		this.queen = queen;
	}

	public void setPreloadStatus(int preloadStatus) {
		this.preloadStatus = preloadStatus;
	}
}
