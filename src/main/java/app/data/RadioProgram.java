/*
 * Program subtype for a radio station stream whose identity is its station name and stream URL.
 */
package app.data;

import androidx.annotation.Nullable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class RadioProgram extends Program {
	
	public String stationName;
	public String streamUrl;
        public Integer bitrate;
        public boolean streaming;
	
        @Override
	public boolean isSameProgram(Program program) {
		// Replaces Program's channel, service and start-time checks with equals, so only station
		// name and stream URL decide.
		return equals(program);
	}
	
	@Override
    public boolean equals(@Nullable final Object obj) {

        if ( obj == null )
            return false;

        if ( obj == this )
            return true;

        // Exact class match, so a subclass instance never equals a RadioProgram; hashCode uses the
        // same two fields to stay consistent.
        if (obj.getClass() != RadioProgram.class)
            return false;

        final RadioProgram rhs = (RadioProgram) obj;

        return new EqualsBuilder().
            append(stationName, rhs.stationName).
			append(streamUrl, rhs.streamUrl).
            isEquals();
    }

    @Override
    public int hashCode() {

        return new HashCodeBuilder(17, 37).
            append(stationName).
            append(streamUrl).
            toHashCode();
    }
}
