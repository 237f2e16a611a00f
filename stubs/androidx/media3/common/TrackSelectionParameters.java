/* Stand-in for androidx.media3 (ExoPlayer), served by no registry reached here: only what MainActivity calls. */
package androidx.media3.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class TrackSelectionParameters {
    public final Set<Integer> disabledTrackTypes;
    /**
     * Real media3 keys overrides by TrackGroup, so one type can hold several groups; here they are
     * keyed by type, one per type.
     */
    public final Map<Integer, TrackSelectionOverride> overrides;   // by track type

    private TrackSelectionParameters(Builder b) {
        disabledTrackTypes = new HashSet<>(b.disabled);
        overrides = new HashMap<>(b.overrides);
    }

    public Builder buildUpon() { return new Builder(this); }

    public static final class Builder {
        private final Set<Integer> disabled = new HashSet<>();
        private final Map<Integer, TrackSelectionOverride> overrides = new HashMap<>();

        public Builder() {}
        private Builder(TrackSelectionParameters p) { disabled.addAll(p.disabledTrackTypes); overrides.putAll(p.overrides); }

        public Builder setTrackTypeDisabled(int type, boolean off) {
            if (off) disabled.add(type); else disabled.remove(type);
            return this;
        }
        public Builder clearOverrides() { overrides.clear(); return this; }
        public Builder setOverrideForType(TrackSelectionOverride o) { overrides.put(o.mediaTrackGroup.type, o); return this; }
        public TrackSelectionParameters build() { return new TrackSelectionParameters(this); }
    }
}
