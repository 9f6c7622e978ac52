package com.mp4.tracks;

import com.media.authoring.track.Sample;
import com.media.authoring.track.samples.FragmentedSampleReader;
import com.media.authoring.track.samples.StandardSampleReader;
import com.mp4.parser.FragmentInfo;
import com.mp4.parser.boxes.ContainerBox;
import com.mp4.parser.boxes.IsoContainer;
import com.mp4.parser.boxes.TrackInfo;
import com.mp4.parser.boxes.fragment.FragmentBox;

import java.util.AbstractList;
import java.util.List;

/**
 * A track contains a set of samples. They can be iterated directly using
 * this list.
 */
public final class TrackSampleList extends AbstractList {

    /**
     * Indexing and size both delegate to the reader chosen once in the constructor.
     */
    @Override
    public final Object get(int index) {
        return this.samples.get(index);
    }

    /**
     * Picks the sample reader for a standard or a fragmented MP4 file.
     *
     * @param isoContainer the track box in the mp4 file
     * @param additionalFragments additional fragments in standalone files, only for fragmented mp4 files
     */
    public TrackSampleList(IsoContainer isoContainer, FragmentInfo... additionalFragments) {

        // The cast assumes the track's parent is a ContainerBox; any other parent throws
        // ClassCastException.
        ContainerBox box = (ContainerBox) isoContainer.parent;

        TrackInfo trackInfo = box.getTrackInfo();

        // A parent with no fragment boxes marks a standard MP4, so the plain reader is used; any
        // fragment box selects the fragmented reader.
        if (isoContainer.parent.getBoxes(FragmentBox.class).isEmpty()) {
            // Extra fragments are meaningless for a standard file, so they are rejected here
            // rather than silently ignored.
            if (additionalFragments.length > 0) {
                throw new RuntimeException(
                        "The TrackBox comes from a standard MP4 file. "
                                + "Only use the additionalFragments param if you are "
                                + "dealing with ( fragmented MP4 files AND additional fragments in standalone files )");
            }
            samples = new StandardSampleReader(isoContainer.getParentBox().getContainer(), trackInfo);
        } else {
            samples = new FragmentedSampleReader(isoContainer.getParentBox().getContainer(), trackInfo, additionalFragments);
        }
    }

    List<Sample> samples;

    @Override
    public final int size() {
        return this.samples.size();
    }
}
