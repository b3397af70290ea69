/*
 * Builds stream collectors that gather every element into a linked list and then return a new
 * stream derived from that list. LazyCollector hands the gathered list to a finisher function,
 * which either repeats each element or filters them through a counting predicate.
 * LazyBufferingCollector cuts the list into consecutive chunks, with sizes taken from a size
 * supplier made for each run, and passes the chunk stream to a combinator. Both merge partial
 * lists by appending the second to the first and declare no characteristics, so the stream
 * framework calls the finisher on every run.
 */
package com.github.norlavel.lazycollectors;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class LazyCollectors {

    private LazyCollectors() {
    }

    /**
     * Each element appears times copies in a row, so 2 on [a, b] gives a, a, b, b; zero drops
     * every element, and Collections.nCopies throws IllegalArgumentException for a negative count.
     */
    public static <T> Collector<T, ?, Stream<T>> repeater(final int times) {
        return new LazyCollector<>(origin -> origin
                .stream()
                .flatMap(item -> Collections.nCopies(times, item).stream()));
    }

    public static <T> Collector<T, ?, Stream<List<T>>> fixedBuffer(final int size) {
        // A size of 3 on 1..7 gives [1,2,3], [4,5,6], [7]; a size of zero or less never equals a
        // buffer length after an add, so all elements end up in one leftover chunk.
        return new LazyBufferingCollector<>(() -> () -> size, Function.identity());
    }

    public static <T> Collector<T, ?, Stream<List<T>>> dynamicBuffer() {
        return dynamicBuffer(2, value -> value * 2);
    }

    public static <T> Collector<T, ?, Stream<List<T>>> dynamicBuffer(final IntUnaryOperator growthFunc) {
        return dynamicBuffer(2, growthFunc);
    }

    public static <T> Collector<T, ?, Stream<List<T>>> dynamicBuffer(final int start, final IntUnaryOperator growthFunc) {
        // getAndUpdate returns the old value, so the start is the first chunk size. With the
        // default start 2 and doubling, elements 1..7 give [1,2], [3,4,5,6], [7].
        // Each collect gets a new counter, so the sizes restart from the start.
        final Supplier<Supplier<Integer>> sizes = () -> {
            final AtomicInteger nextSize = new AtomicInteger(start);
            return () -> nextSize.getAndUpdate(growthFunc);
        };
        return new LazyBufferingCollector<>(sizes, Function.identity());
    }

    public static <T> Collector<T, ?, Stream<List<T>>> dynamicBuffer(final Supplier<Integer> bufferSizeSupplier) {
        // The factory hands back this same supplier on every run, so a stateful supplier carries
        // its position from one collect into the next.
        return new LazyBufferingCollector<>(() -> bufferSizeSupplier, Function.identity());
    }

    public static <T, S> Collector<T, ?, Stream<S>> doubles(final BiFunction<? super T, ? super T, ? extends S> combiner) {
        // Consecutive elements are paired and the combiner is applied to each pair; an odd last
        // element forms a one-element chunk that ofSize(2) discards, so summing 1..5 gives 3, 7.
        return new LazyBufferingCollector<>(() -> () -> 2, stream -> stream
                .filter(ofSize(2))
                .map(list -> combiner.apply(list.get(0), list.get(1))));
    }

    public static<T> Collector<T, ?, Stream<T>> sampling(final int period) {
        return sampling(0, period);
    }

    public static<T> Collector<T, ?, Stream<T>> sampling(final int offset, final int period) {
        // A new predicate is built on each finisher call, so the count restarts for every run;
        // list.stream() is sequential, which the predicate's changing count relies on.
        return new LazyCollector<>(list -> list.stream().filter(new RotatingPredicate<>(offset, period)));
    }

    private static Predicate<List<?>> ofSize(final int size) {
        return list -> list.size() == size;
    }

    private static final class LazyCollector<IN, OUT> implements Collector<IN, List<IN>, Stream<OUT>> {

        private final Function<List<IN>, Stream<OUT>> finisher;

        private LazyCollector(final Function<List<IN>, Stream<OUT>> finisher) {
            this.finisher = finisher;
        }

        @Override
        public Supplier<List<IN>> supplier() {
            return LinkedList::new;
        }

        @Override
        public BiConsumer<List<IN>, IN> accumulator() {
            return List::add;
        }

        @Override
        public BinaryOperator<List<IN>> combiner() {
            return (list1, list2) -> {
                list1.addAll(list2);
                return list1;
            };
        }

        @Override
        public Function<List<IN>, Stream<OUT>> finisher() {
            return finisher;
        }

        @Override
        public Set<Characteristics> characteristics() {
            // With no IDENTITY_FINISH, CONCURRENT or UNORDERED, the finisher is applied and
            // element order is kept.
            return Collections.emptySet();
        }
    }



    private static final class LazyBufferingCollector<IN, OUT> implements Collector<IN, List<IN>, Stream<OUT>> {

        /**
         * Gives each run its own size supplier. The elements are gathered in order first and cut
         * into chunks by the finisher, so the partial buffer and the next target size belong to
         * one run, and parallel or repeated runs never share them.
         */
        private final Supplier<Supplier<Integer>> bufferSizerFactory;
        private final Function<Stream<List<IN>>, Stream<OUT>> combinator;

        private LazyBufferingCollector(final Supplier<Supplier<Integer>> bufferSizerFactory, final Function<Stream<List<IN>>, Stream<OUT>> combinator) {
            this.bufferSizerFactory = bufferSizerFactory;
            this.combinator = combinator;
        }


        @Override
        public Supplier<List<IN>> supplier() {
            return LinkedList::new;
        }

        @Override
        public BiConsumer<List<IN>, IN> accumulator() {
            return List::add;
        }

        @Override
        public BinaryOperator<List<IN>> combiner() {
            // Appending the right list to the left keeps encounter order when a parallel stream
            // merges partial results.
            return (list1, list2) -> {
                list1.addAll(list2);
                return list1;
            };
        }

        @Override
        public Function<List<IN>, Stream<OUT>> finisher() {
            return intermediate -> {

                final Supplier<Integer> bufferSizer = bufferSizerFactory.get();
                final List<List<IN>> all = new LinkedList<>();
                final List<IN> buffer = new LinkedList<>();
                // The sizer is read once before the loop and again after each full chunk, so it is
                // called one more time than there are full chunks.
                int lastBufferSize = bufferSizer.get();
                for (final IN element : intermediate) {
                    buffer.add(element);

                    // Only an exact match closes a chunk, and the buffer restarts at zero after
                    // each close; a size below the current length can never be reached, so the
                    // remaining elements wait for the leftover chunk.
                    if (buffer.size() == lastBufferSize) {
                        // A copy is stored because the same buffer is cleared and refilled for the
                        // next chunk.
                        all.add(new LinkedList<>(buffer));
                        buffer.clear();
                        lastBufferSize = bufferSizer.get();
                    }
                }

                // The iterator and the leftover buffer are shared by every iterator the iterable
                // creates, so the chunks can be walked only once, which matches a stream's single
                // traversal.
                Iterator<List<IN>> iter = all.iterator();

                Iterable<List<IN>> iterable = () -> new Iterator<List<IN>>() {
                    @Override
                    public boolean hasNext() {
                        // The leftover buffer counts as one more chunk until next() empties it.
                        return iter.hasNext() || !buffer.isEmpty();
                    }

                    @Override
                    public List<IN> next() {
                        // once the full chunks are used up, leftover elements form a last, shorter chunk
                        if(!iter.hasNext() && !buffer.isEmpty()) {
                            List<IN> results = new LinkedList<>(buffer);
                            buffer.clear();
                            return results;
                        } else {
                            return iter.next();
                        }
                    }
                };

                // The chunk stream is sequential, so the combinator sees chunks in element order.
                return combinator.apply(StreamSupport.stream(iterable.spliterator(), false));
            };
        }

        @Override
        public Set<Characteristics> characteristics() {
            return Collections.emptySet();
        }
    }


    /**
     * Passes the element reached once the starting count has run down to zero, then every
     * period-th element after it; offset 1 with period 3 on a..g keeps b and e.
     */
    private static class RotatingPredicate<T> implements Predicate<T> {

        private final int skip;
        private int count;

        private RotatingPredicate(final int offset, final int period) {
            this.count = offset;
            // A period of 1 gives skip 0, so every element after the offset is kept.
            this.skip = period - 1;
        }

        @Override
        public boolean test(final T t) {
            if (count == 0) {
                count = skip;
                return true;
            } else {
                count--;
                return false;
            }
        }
    }

}
