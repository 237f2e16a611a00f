/* Stand-in for androidx.media3 (ExoPlayer), served by no registry reached here: only what MainActivity calls. */
package androidx.media3.common;

import java.util.List;

public final class Tracks {
    private final List<Group> groups;

    public Tracks(List<Group> groups) { this.groups = groups; }

    public List<Group> getGroups() { return groups; }

    public static final class Group {
        public final int length;
        private final TrackGroup group;
        private final boolean[] selected;

        public Group(TrackGroup group, boolean[] selected) {
            this.group = group; this.selected = selected; length = group.formats.length;
        }
        public int getType() { return group.type; }
        /**
         * Always true in this stub; media3 answers from each track's reported format support.
         */
        public boolean isTrackSupported(int i) { return true; }
        public Format getTrackFormat(int i) { return group.formats[i]; }
        public boolean isTrackSelected(int i) { return selected[i]; }
        public TrackGroup getMediaTrackGroup() { return group; }
    }
}
