package com.linkedin.container.eventbus.api;

import java.util.Random;

public class EventGuidGenerator {

    /**
     * A static field that is not volatile, so a generator registered from one thread may not be
     * seen by another without other synchronization.
     */
    private static GuidGenerator _guidGenerator = new RandomGuidGenerator();

    /**
     * Replaces the generator for every later event in this class loader.
     */
    public static void registerIdGenerator(GuidGenerator idGenerator) {
        _guidGenerator = idGenerator;
    }

    public static byte[] generateEventGuid() {
        return _guidGenerator.generateEventGuid();
    }

    public static interface GuidGenerator {
        byte[] generateEventGuid();
    }

    /**
     * This is a random GUID generator and only used if a service
     * does not register its own more elaborate GUID generator.
     */
    public static class RandomGuidGenerator implements GuidGenerator {
        /**
         * Shared by all callers; java.util.Random is thread-safe but not cryptographically strong,
         * so GUID uniqueness is only probable.
         */
        private final Random _random = new Random();
        public byte[] generateEventGuid() {
            byte[] guid = new byte[16];
            _random.nextBytes(guid);
            return guid;
        }
    }
}
