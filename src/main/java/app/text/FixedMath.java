package app.text;

/**
 * Fixed-point arithmetic and memory helpers. 15 fractional bits are used,
 * where 32768 represents 1.0.
 */
public class FixedMath {

	/** Approximate remaining heap budget, used to decide when to shed cached resources. */
	public static int memoryBudget;

	/** Safety margin kept free when the budget is recomputed from the free heap. */
	static final int memoryBuffer = 32768;

	/** If non-null, this listener is asked to free space when the budget runs out. */
	public static GlyphCache memoryListener;

	/** Whether a probe allocation of the requested size follows a failed check. */
	public static boolean retryOnOom = false;

	/** One fixed-point unit (1.0). */
	static final int unit = 32768;

	/**
	 * Debits an upcoming allocation against the memory budget and, when the budget is
	 * exhausted, performs a garbage collection to decide whether the request can be served.
	 * If the allocation still does not fit and {@link #memoryListener} is set, it is asked
	 * to free at least the deficit.
	 *
	 * @param byteCount number of bytes about to be allocated
	 */
	final void reserve(int byteCount) {
		memoryBudget -= byteCount;
		if (memoryBudget < 0) {
			Runtime runtime = Runtime.getRuntime();
			runtime.gc();
			int freeBytes = (int) Math.min(runtime.freeMemory(), Integer.MAX_VALUE);
			// The budget is rebuilt from the real free heap minus this request and the fixed
			// margin, so an earlier drift in the tally is discarded.
			memoryBudget = freeBytes - byteCount - memoryBuffer;
			if (memoryBudget < 0 && retryOnOom) {
				try {
					byte[] probe = new byte[byteCount];
					// If the probe did not change the reported free memory the request is treated
					// as servable and the listener is not called.
					if ((int) Math.min(runtime.freeMemory(), Integer.MAX_VALUE) == freeBytes) {
						return;
					}
				} catch (OutOfMemoryError e) {
					// expected: allocation too large, fall through to reclaim
				}
			}
		}
		if (memoryBudget < 0 && memoryListener != null) {
			// The deficit is passed as a positive byte count; the budget itself is not raised
			// here.
			memoryListener.reclaimSpace(-memoryBudget);
		}
	}

	/** Allocates a byte array after debiting it against {@link #memoryBudget}. */
	final byte[] allocBytes(int bytes) {
		reserve(bytes);
		return new byte[bytes];
	}

	/** Allocates a short array after debiting it against {@link #memoryBudget}. */
	final short[] allocShorts(int elements) {
		// Two bytes per short, so 100 elements debit 200 bytes.
		reserve(elements << 1);
		return new short[elements];
	}

	/** Allocates an int array after debiting it against {@link #memoryBudget}. */
	final int[] allocInts(int elements) {
		// Four bytes per int, so 100 elements debit 400 bytes.
		reserve(elements << 2);
		return new int[elements];
	}


	/**
	 * Linearly interpolates between two RGB colors.
	 *
	 * @param start start color (RGB)
	 * @param end end color (RGB)
	 * @param factor interpolation factor in [0, 32768] where 32768 returns the end color
	 * @return the blended color
	 */
	public static final int lerpColor(int start, int end, int factor) {
		if (start == end) {
			return start;
		}
		int startRed = (start >> 16) & 0xff;
		int endRed = (end >> 16) & 0xff;
		// Channels are extracted separately so the shifted difference cannot borrow across bytes;
		// a negative difference shifts arithmetically, e.g. 200 to 100 at factor 16384 gives 200 +
		// (-100*16384 >> 15) = 150.
		int red = startRed + (((endRed - startRed) * factor) >> 15);
		int startGreen = (start >> 8) & 0xff;
		int endGreen = (end >> 8) & 0xff;
		int green = startGreen + (((endGreen - startGreen) * factor) >> 15);
		int startBlue = start & 0xff;
		int endBlue = end & 0xff;
		int blue = startBlue + (((endBlue - startBlue) * factor) >> 15);
		// The result is always fully opaque; the alpha bytes of start and end are dropped.
		return (red << 16) + 0xff000000 + (green << 8) + blue;
	}

	/**
	 * Computes an approximate fixed-point arc tangent of the point (x, y), in angle
	 * units where 32768 is a full turn.
	 *
	 * @param y the y coordinate
	 * @param x the x coordinate
	 * @return the angle, negative when y is negative
	 */
	public final int atan2(int y, int x) {
		int diff;
		int sum;
		int result;
		diff = y < 0 ? -y : y;
		sum = x < 0 ? -x : x;
		sum += diff;
		// Keeps the division below from dividing by zero when both coordinates are zero; the
		// result is then the octant base angle.
		if (sum == 0) {
			sum = 1;
		}
		int arctan;
		if (x >= 0) {
			arctan = unit / 8;
			x -= diff;
		} else {
			arctan = (unit / 8) * 3;
			x += diff;
		}
		// x now holds (x - |y|) / (|x| + |y|) in [-1, 1]; a cubic in that ratio is added to one
		// eighth or three eighths of a turn.
		result = arctan + mul(1023, mul(x = divide(x, sum), mul(x, x))) - mul(20479 / 4, x);
		return y < 0 ? -result : result;
	}

	/** Cosine of an angle expressed in units where 32768 is a full turn. */
	public static final int cos(int angle) {
		// A quarter turn is 8192 units, so cosine is sine shifted forward by 8192.
		return sin(angle + (1 << 13));
	}

	/** Fixed-point division: (numerator << 15) / denominator. */
	public static final int divide(int numerator, int denominator) {
		// The numerator is widened before the shift so values above 65535 do not overflow; a zero
		// denominator throws ArithmeticException.
		return (int) (((long) numerator << 15) / (long) denominator);
	}

	/** Fixed-point multiplication: (multiplicand * multiplier) >> 15. */
	public static final int mul(int multiplicand, int multiplier) {
		if (multiplicand == 0 || multiplier == 0) {
			return 0;
		}
		// Multiplying by exactly 1.0 returns the other operand unchanged, skipping the long
		// multiply.
		if (multiplicand == unit) {
			return multiplier;
		}
		if (multiplier == unit) {
			return multiplicand;
		}
		return (int) ((((long) multiplicand) * ((long) multiplier)) >> 15);
	}

	/** State for the fixed-point random number generator. */
	static int randomIndexA;
	static int randomIndexB;
	static byte[] randomTable;

	/**
	 * Produces the next pseudo-random value using a table-driven algorithm.
	 *
	 * @return a fixed-point random value
	 */
	public static final int nextRandom() {
		if (randomTable == null) {
			randomTable = new byte[54];
			int seed = 53;
			for (int i = 0; i < 54; i++) {
				seed += 21;
				randomTable[i] = (byte) seed;
			}
			randomIndexA = 23;
			randomIndexB = 54;
			// The first call fills the table from a fixed sequence, then discards 54 to 85 values
			// depending on the clock so runs differ.
			for (int t = randomIndexB + ((int) (System.currentTimeMillis() & 31)); t > 0; --t) {
				nextRandom();
			}
		}
		if (randomIndexA == 0) {
			randomIndexA = 53;
		} else {
			randomIndexA--;
		}
		if (randomIndexB == 0) {
			randomIndexB = 53;
		} else {
			randomIndexB--;
		}
		// Each value is the byte sum of two table entries 31 positions apart, wrapping at 256.
		randomTable[randomIndexB] = (byte) (randomTable[randomIndexB] + randomTable[randomIndexA]);
		int value = randomTable[randomIndexB] & 255;
		// The result lies in [0, 32640], always below 1.0, so it can act as a fixed-point
		// fraction.
		return value << 7;
	}

	/**
	 * Returns a pseudo-random value between two bounds.
	 *
	 * @param low lower bound
	 * @param high upper bound
	 * @return a random value in [low, high]
	 */
	public static final int randomRange(int low, int high) {
		// With a fraction below 1.0 the offset stays in [0, high - low], e.g. low 0 and high 9
		// give at most 9.
		return low + mul(nextRandom(), high - low + 1);
	}

	/**
	 * Approximates the sine with a parabola, in angle units where 32768 is a full turn.
	 *
	 * @param angle the angle to calculate
	 * @return sine(angle), in fixed-point range [-unit, unit]
	 */
	public static final int sin(int angle) {
		int index = angle & 8191;
		if ((angle & 8192) != 0) {
			// The second quarter of each half turn mirrors the first, so index runs 0..8192..0
			// across a half turn.
			index = 8192 - index;
		}
		// Maps the quarter-turn index to [-16384, 16384] before the parabola is evaluated.
		index = -16384 + (index << 2);
		int value = mul(-27861, mul(index, index)) + 23349 + index;
		// Bit 16384 marks the second half turn, where the sine is negative.
		return (angle & 16384) != 0 ? -value : value;
	}

	/**
	 * Computes the fixed-point square root using Newton's method.
	 *
	 * @param value the radicand
	 * @return the square root of value in fixed-point
	 */
	public static final int sqrt(long value) {
		if (value == 0) {
			return 0;
		}
		if (value < 0) {
			value = -value;
		}
		// Starting guess halfway between the value and 1.0.
		long n = (value + unit) >> 1;
		// The radicand is shifted so the root comes out in fixed point, e.g. 4.0 (131072) yields
		// about 65536 (2.0).
		long scaled = value << 15;
		while (true) {
			long n1 = (n + (scaled / n)) >> 1;
			// Stops once the guess shrinks by less than 4 units; the last estimate is returned.
			if (n - n1 < 4) {
				return (int) n1;
			}
			n = n1;
		}
	}

	/** Performs an unsigned (logical) right shift. */
	final int unsignedShift(int value, int shift) {
		return value >>> shift;
	}

	/** Prints a debugging trace message. No-op by default. */
	public static final void trace(String message) {}

	/**
	 * Credits the size of a pixel buffer back to the shared memory budget.
	 *
	 * @param pixels the pixel buffer to account for
	 */
	public final void freeInts(int[] pixels) {
		// Four bytes per pixel are credited back.
		memoryBudget += pixels.length << 2;
	}
}
