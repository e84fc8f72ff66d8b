package unnamed;

public final class Scroller {
	public int count, index, end, range, unit, trackLength, pageSize, pages, remainder, offset;
	public int minThumb;
	public boolean scrollable;

	public void scrollDown() {
		if (index < 0 || index >= (count - pageSize)) {
			index = count - pageSize;
			end++;
		} else {
			index++;
			end++;
			// The thumb's lower edge moves from unit to trackLength in step with index, so a range
			// longer than the track moves it less than a pixel a step, never backward.
			offset = unit + (trackLength - unit) * index / range;
		}
		
		if (end >= count) {
			end = count;
			offset = trackLength;
		}
	}

	public void scrollUp() {
		if (index <= 0 || index >= count) {
			index = 0;
			end = pageSize;
			offset = unit;
		} else {
			index--;
			offset = unit + (trackLength - unit) * index / range;
			if (index == 0)
				offset = unit;
			
			if (end - index < pageSize) {
				end++;
			} else {
				end--;
			}
		}
		
		if (end > count) {
			end = count;
		}
	}

	/**
	 * pageSize must be non-zero, or count / pageSize throws ArithmeticException. pages rounds up:
	 * count 25 and pageSize 10 give 3.
	 */
	public Scroller(int value, int trackLength, int number) {
		AppContext.getInstance().clearTileCache();
		count = value;
		this.trackLength = trackLength;
		pageSize = number;
		scrollable = false;
		index = 0;
		minThumb = 10;
		end = Math.min(pageSize, count);
		pageSize = number;
		pages = count / pageSize;
		remainder = count - pages * pageSize;
		if (remainder > 0)
			pages++;
		if (pages > 1) {
			scrollable = true;
			range = count - pageSize;
			// Example: trackLength 100, count 25 and pageSize 10 give range 15 and unit 100 / 16 =
			// 6. Being below minThumb, unit becomes 10.
			unit = trackLength / (range + 1);
			if(unit >= minThumb) {
				offset = unit;
			}else {
				offset = minThumb;
				unit = minThumb;
			}
		}
	}
}
