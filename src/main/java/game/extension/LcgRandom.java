/*
 * Pseudo-random generator that advances a 31-bit linear congruential seed on every draw and scales
 * it to a float in [0, 1), an integer from 1 to upper, or an integer in an inclusive range;
 * getInstance shares one generator seeded from the clock in seconds.
 */
package game.extension;

public class LcgRandom {
    private static LcgRandom instance = new LcgRandom();

    public static LcgRandom getInstance() {
        return instance;
    }

    private static int mask = Integer.MAX_VALUE;

    private int seed;

    public LcgRandom(long seed_) {
        seed = (int) (seed_ & mask);
    }

    public LcgRandom() {
        seed = (int) (System.currentTimeMillis() / 1000);
    }

    public void setSeed(int seed_) {
        seed = seed_;
    }

    public int getSeed() {
        return seed;
    }

    private void advance() {
        // Int multiplication overflow wraps, and the mask clears the sign bit, so the seed always
        // stays within 0..Integer.MAX_VALUE.
        seed = (seed * 214013 + 2531011) & mask;
    }

    public float nextFloat() {
        advance();
        return (float) ((double) (seed % mask) / mask);
    }

    public int nextInt(int upper) {
        if (upper < 1) throw new RuntimeException("invalid upper:" + upper);
        advance();
        // Result runs from 1 to upper: with upper 6 and a seed ratio of 0.5, floor(3.0) + 1 gives
        // 4.
        return (int) (Math.floor((double) (seed % mask) / mask * upper) + 1);
    }

    public int nextIntInRange(int lower, int upper) {
        if (lower < 1 || upper < 1 || lower > upper)
            throw new RuntimeException("invalid lower:" + lower + " upper:" + upper);
        advance();
        int num = (int) (Math.floor((double) (seed % mask) / mask * (upper - lower + 1)) + lower);
        return num;
    }


    public static void main(String[] args) {
        int randomseed = (int) (System.currentTimeMillis() & mask);
        System.out.println("randomseed:" + randomseed);
        LcgRandom lcgRandom = new LcgRandom(randomseed);
        // Replaces the clock-based seed, so the ten printed values are the same on every run.
        lcgRandom.setSeed(1560906532);

        for (int i = 0; i < 10; i++) {
            System.out.println(i + ":" + lcgRandom.nextIntInRange(1, 100));


        }

    }

}
