/*
 * A named status option with a play mode and a pipeline flag. Its ordinal is stored through the
 * inherited search ordinal, and the natural ordering sorts options ascending by that ordinal.
 */
package com.calvovik.dto.client;

public class StatusOptionDTO extends AbstractDTO implements Comparable<StatusOptionDTO> {
    private static final long serialVersionUID = -6825961678502329039L;

    private String name;
    private String playMode;
    private boolean pipeline;
    private String originalId;

    public StatusOptionDTO() {}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlayMode() {
        return this.playMode;
    }

    public void setPlayMode(String playMode) {
        this.playMode = playMode;
    }

    public boolean isPipeline() {
        return pipeline;
    }
    
    public void setPipeline(boolean pipeline) {
        this.pipeline = pipeline;
    }
    
    /**
     * Mapped to getSearchOrdinal.
     */
    public int getOrdinal() {
        return getSearchOrdinal();
    }

    public void setOrdinal(int ordinal) {
        // Writes through the inherited search ordinal, so getOrdinal reads back the same value.
        setSearchOrdinal(ordinal);
    }

	@Override
	public int compareTo(StatusOptionDTO other) {
		// Subtracting the ordinals gives an ascending order: ordinals 2 and 5 give -3, so the
		// option with ordinal 2 sorts first.
		return this.getOrdinal()-other.getOrdinal();
	}
    
}
