/*
 * Pins down the output of each LazyCollectors collector through JUnit assertions. Every test
 * collects a small stream with one collector, gathers the stream it yields into a list and
 * compares that list with the expected one. The tests cover repetition, fixed and growing chunk
 * sizes, pairwise combining, and sampling by period and offset. They also cover empty input, a
 * parallel run that must match the sequential one, and reuse of one collector instance on two
 * streams.
 */
package com.github.norlavel.lazycollectors;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import org.junit.Test;

public class LazyCollectorsTest {

    @Test
    public void repeaterRepeatsEachElementInOrder() {
        assertEquals(asList("a", "a", "a", "b", "b", "b"),
                Stream.of("a", "b").collect(LazyCollectors.repeater(3)).collect(Collectors.toList()));
    }

    @Test
    public void fixedBufferChunksWithShorterLastChunk() {
        // Five elements in chunks of 2 split as 2, 2 and 1, so the last chunk holds only the
        // leftover 5.
        assertEquals(asList(asList(1, 2), asList(3, 4), asList(5)),
                Stream.of(1, 2, 3, 4, 5).collect(LazyCollectors.fixedBuffer(2)).collect(Collectors.toList()));
        // A parallel run over 1..1000 must equal the sequential one, so chunk boundaries cannot
        // depend on how the stream is split; 1000 is not a multiple of 3, so the short last chunk
        // is compared too.
        assertEquals(IntStream.rangeClosed(1, 1000).boxed().collect(LazyCollectors.fixedBuffer(3)).collect(Collectors.toList()),
                IntStream.rangeClosed(1, 1000).boxed().parallel().collect(LazyCollectors.fixedBuffer(3))
                        .collect(Collectors.toList()));
    }

    @Test
    public void fixedBufferGivesNoEmptyChunkWhenCountDividesEvenly() {
        // Four elements with size 2 must give exactly two chunks, with no empty list after the
        // last full one.
        assertEquals(asList(asList(1, 2), asList(3, 4)),
                Stream.of(1, 2, 3, 4).collect(LazyCollectors.fixedBuffer(2)).collect(Collectors.toList()));
    }

    @Test
    public void dynamicBufferStartsAtTwoAndDoubles() {
        // Seven elements split as 2, then 4, then the single element left over from what would be
        // a chunk of 8.
        assertEquals(asList(asList(1, 2), asList(3, 4, 5, 6), asList(7)),
                Stream.of(1, 2, 3, 4, 5, 6, 7).collect(LazyCollectors.dynamicBuffer()).collect(Collectors.toList()));
        // One collector instance is used twice, and both streams are built before either is read;
        // each result starts again at size 2, so the growing size must not carry over between
        // collections.
        final Collector<Integer, ?, Stream<List<Integer>>> reused = LazyCollectors.dynamicBuffer();
        final Stream<List<Integer>> first = Stream.of(1, 2, 3).collect(reused);
        final Stream<List<Integer>> second = Stream.of(4, 5, 6).collect(reused);
        assertEquals(asList(asList(1, 2), asList(3)), first.collect(Collectors.toList()));
        assertEquals(asList(asList(4, 5), asList(6)), second.collect(Collectors.toList()));
    }

    @Test
    public void dynamicBufferTakesSizesFromStartAndGrowthFunctionOrSupplier() {
        // Start 1 with growth of one per chunk gives sizes 1, 2 and 3.
        assertEquals(asList(asList(1), asList(2, 2), asList(3, 3, 3)),
                Stream.of(1, 2, 2, 3, 3, 3).collect(LazyCollectors.dynamicBuffer(1, size -> size + 1))
                        .collect(Collectors.toList()));
        // With only a growth function the first size is 2, as with dynamicBuffer(), then 3, then
        // the one element left.
        assertEquals(asList(asList(1, 1), asList(2, 2, 2), asList(3)),
                Stream.of(1, 1, 2, 2, 2, 3).collect(LazyCollectors.dynamicBuffer(size -> size + 1))
                        .collect(Collectors.toList()));
        // getAndDecrement hands out 3, 2 and 1 on successive calls, so the chunks take exactly
        // those sizes.
        final AtomicInteger sizes = new AtomicInteger(3);
        assertEquals(asList(asList(1, 1, 1), asList(2, 2), asList(3)),
                Stream.of(1, 1, 1, 2, 2, 3).collect(LazyCollectors.dynamicBuffer(sizes::getAndDecrement))
                        .collect(Collectors.toList()));
    }

    @Test
    public void doublesCombinesConsecutivePairs() {
        assertEquals(asList("ab", "cd"),
                Stream.of("a", "b", "c", "d").collect(LazyCollectors.doubles((String x, String y) -> x + y))
                        .collect(Collectors.toList()));
    }

    @Test
    public void doublesDropsTrailingOddElement() {
        // Pairs (1,2) and (3,4) sum to 3 and 7, and the unpaired 5 is dropped.
        assertEquals(asList(3, 7),
                Stream.of(1, 2, 3, 4, 5).collect(LazyCollectors.doubles(Integer::sum)).collect(Collectors.toList()));
    }

    @Test
    public void samplingTakesEveryPeriodthElement() {
        // Period 3 keeps positions 0, 3 and 6.
        assertEquals(asList(0, 3, 6),
                Stream.of(0, 1, 2, 3, 4, 5, 6).collect(LazyCollectors.sampling(3)).collect(Collectors.toList()));
    }

    @Test
    public void samplingStartsAtOffset() {
        // Offset 1 with period 3 keeps positions 1 and 4, because the next position, 7, is past
        // the end.
        assertEquals(asList(1, 4),
                Stream.of(0, 1, 2, 3, 4, 5, 6).collect(LazyCollectors.sampling(1, 3)).collect(Collectors.toList()));
    }

    @Test
    public void emptyInputGivesEmptyStream() {
        // Empty input must give an empty stream, not a stream holding one empty chunk.
        assertEquals(emptyList(),
                Stream.<Integer>empty().collect(LazyCollectors.fixedBuffer(2)).collect(Collectors.toList()));
        assertEquals(emptyList(),
                Stream.<Integer>empty().collect(LazyCollectors.repeater(2)).collect(Collectors.toList()));
    }
}
