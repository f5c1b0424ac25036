/*
 * Adapts a two-argument function reference into a segment constructor: given a long id and the
 * previous segment, it builds the next segment on that segment's channel. INSTANCE is the one
 * shared reference, bound to ChannelDefaults' createSegment.
 */
package app.core;

import kotlin.jvm.functions.Function2;

public final class ChannelSegmentFactory extends FunctionRef implements Function2 {
    public static final ChannelSegmentFactory INSTANCE = new ChannelSegmentFactory(2, ChannelDefaults.class, "createSegment", "createSegment(JLkotlinx/coroutines/channels/ChannelSegment;)Lkotlinx/coroutines/channels/ChannelSegment;", 1);

    @Override
    public final Object invoke(Object obj, Object obj2) {
        long longValue = ((Number) obj).longValue();
        Segment segment = (Segment) obj2;
        Segment nullSegment = ChannelDefaults.NULL_SEGMENT;
        ChannelImpl channel = segment.channel;
        // The previous segment must carry a channel; the check fails here, before the new segment
        // is built, when it does not.
        NullChecks.checkNotNull(channel);
        return new Segment(longValue, segment, channel, 0);
    }

    public ChannelSegmentFactory(int i, Class c, String s, String s1, int i1) {
        super(i, c, s, s1, i1);
    }
}
