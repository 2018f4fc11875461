/*
 * Wraps a private copy of a grayscale byte buffer as a ZXing luminance source, cropped to a
 * rectangle and optionally mirrored left-to-right once, at construction. The crop sits at left and
 * top inside a buffer that is stride bytes wide and sourceHeight rows tall. getMatrix and getRow
 * read only that rectangle from the copy, so the caller's array is never changed.
 */
package app.contacts;

import com.google.zxing.LuminanceSource;

/**
 * バイト配列の画像データの水平方向を反転する
 *           _  ___        ___  _
 *  画像      _  ___  -->  ___  _
 *           _  ___        ___  _
 */
public final class FlippedByteImage extends LuminanceSource {
	// バイト配列の1行あたりのバイト数(全体の横幅)
	private final int stride;
	// バイト配列の高さ(全体の高さ)
	private final int sourceHeight;
	// バイト配列を操作する際に使う左端位置
	private final int left;
	// バイト配列を操作する際に使う上端位置
	private final int top;
	// 画像のバイト配列(コピー)
	private final byte[] pixels;

	/**
	 * バイト配列の画像データの水平方向を反転する
	 * @param inputPixels 反転するバイト配列データ
	 * @param stride バイト配列の1行あたりのバイト数(全体の横幅)
	 * @param sourceHeight バイト配列の高さ(全体の高さ)
	 * @param left バイト配列を操作する際に使う左端位置
	 * @param top バイト配列を操作する際に使う上端位置
	 * @param width 左右反転する横幅
	 * @param height 左右反転する高さ
	 * @param invert 反転させるか
	 */
	public FlippedByteImage(byte[] inputPixels, int stride, int sourceHeight,
							int left, int top, int width, int height, boolean invert) {
		super(width, height);
		// 左右反転した画像を作るため、バイト配列をコピーしておく
		this.pixels = inputPixels == null ? null : inputPixels.clone();
		this.stride = stride;
		this.sourceHeight = sourceHeight;
		this.left = left;
		this.top = top;

		if (invert) {
			mirrorRows(width, height);
		}
	}

	/**
	 * バイト配列の画像データの水平方向を反転する
	 * @param width 反転するバイト配列のx軸方向の画素数
	 * @param height 反転するバイト配列のy軸方向の画素数
	 */
	private void mirrorRows(int width, int height) {
		byte[] pixels = this.pixels;
		// offset is the index of the crop's top-left byte, and each pass swaps x with xEnd, moving
		// inward. For width 5 at offset 0, the pairs (0,4) and (1,3) swap and index 2 stays, since
		// xMiddle is 2.
		int offset = this.top * this.stride + this.left; 
		for (int y = 0; y < height; y++) {
			for (int x = offset, xEnd = offset + width - 1, xMiddle = offset + width / 2; x < xMiddle; x++, xEnd--) {
				byte v = pixels[x];
				pixels[x] = pixels[xEnd];
				pixels[xEnd] = v;
			}
			offset += this.stride;
		}
	}

	@Override
	public byte[] getMatrix() {
		int width = getWidth();
		int height = getHeight();

		// A crop covering the whole buffer returns a copy of it. A crop as wide as stride is one
		// contiguous run starting at its top row; for example, top 50 with stride 640 starts at
		// index 32000.
		if (width == this.stride && height == this.sourceHeight) {
			return this.pixels == null ? null : this.pixels.clone();
		}

		byte[] matrix = new byte[width * height];
		int sourceOffset = this.top * this.stride + this.left;

		if (width == this.stride) {
			System.arraycopy(this.pixels, sourceOffset, matrix, 0, matrix.length);
			return matrix;
		}

		byte[] pixels = this.pixels;
		for (int y = 0, offset = 0; y < height; y++, offset += width) {
			System.arraycopy(pixels, sourceOffset, matrix, offset, width);
			sourceOffset += this.stride;
		}
		return matrix;
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		if (y < 0 || y >= getHeight()) {
			throw new IllegalArgumentException("Requested row is outside the image: " + y);
		}
		int width = getWidth();
		if (row == null || row.length < width) {
			row = new byte[width];
		}

		// y counts from the crop's top, so row 0 reads buffer row top, shifted right by left
		// bytes. A caller's row array is reused when it holds at least width bytes.
		int offset = (y + this.top) * this.stride + this.left;
		System.arraycopy(this.pixels, offset, row, 0, width);
		return row;
	}
}
