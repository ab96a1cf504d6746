/*
 * Produces a blurred copy of a bitmap by shrinking it to 40% of its size and running a stack blur
 * over the small copy. A horizontal pass writes per-channel results into three temporary arrays,
 * then a vertical pass reads those arrays and writes back into the pixel buffer. Both passes keep
 * a running weighted sum in a circular stack of div entries, so each output pixel costs the same
 * fixed work whatever the radius. The returned bitmap stays at the reduced size, and only the
 * scaled copy is written to.
 */
package com.privavel.tiyo2mp3

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

object BlurHelper {

    /**
     * Returns null for a radius below 1; otherwise the result has the scaled size, so a 1000x500
     * input comes back as 400x200.
     */
    fun fastBlur(sentBitmap: Bitmap, radius: Int): Bitmap? {
        if (radius < 1) return null
        
        // Downsample for performance
        val scaleFactor = 0.4f
        // coerceAtLeast(1) stops a tiny source, such as 1x1 where 0.4 rounds to 0, from giving a
        // zero-sized bitmap.
        val width = (sentBitmap.width * scaleFactor).roundToInt().coerceAtLeast(1)
        val height = (sentBitmap.height * scaleFactor).roundToInt().coerceAtLeast(1)

        // Copying with mutable set to true gives an ARGB_8888 bitmap that setPixels can write into
        // at the end.
        val bitmap = Bitmap.createScaledBitmap(sentBitmap, width, height, false)
            .copy(Bitmap.Config.ARGB_8888, true)

        val w = bitmap.width
        val h = bitmap.height
        // pix holds packed ARGB ints row by row, so pixel (x, y) is at y * w + x.
        val pix = IntArray(w * h)
        bitmap.getPixels(pix, 0, w, 0, 0, w, h)

        val wm = w - 1
        val hm = h - 1
        // div is the window length; radius 2 gives div 5, covering x-2 to x+2.
        val div = radius + radius + 1
        
        val rTemp = IntArray(w * h)
        val gTemp = IntArray(w * h)
        val bTemp = IntArray(w * h)
        
        // vMin is shared by both passes: the horizontal pass stores clamped column indices in it,
        // and the vertical pass overwrites it with clamped row offsets already multiplied by w.
        val vMin = IntArray(max(w, h))
        
        // The triangle weights radius+1-|j| add up to (radius+1)^2, and divSum equals radius+1, so
        // divTable[sum] divides a weighted channel sum by that total. With radius 1 the weights
        // are 1, 2, 1, divSum is 2 and divTable[i] is i/4. The table has 256*divSum^2 entries
        // because the largest possible sum is 255*divSum^2.
        val divSum = (div + 1) shr 1
        val divTable = IntArray(256 * divSum * divSum)
        for (i in divTable.indices) {
            divTable[i] = i / (divSum * divSum)
        }

        var stackPointer: Int
        var stackStart: Int
        var sumInRed: Int
        var sumInGreen: Int
        var sumInBlue: Int
        var sumOutRed: Int
        var sumOutGreen: Int
        var sumOutBlue: Int
        // stack is a ring of div RGB entries holding the window's pixels, and stackPointer marks
        // the centre entry.
        val stack = Array(div) { IntArray(3) }
        val rBlurMax = radius + 1
        var rSum: Int
        var gSum: Int
        var bSum: Int

        var i: Int
        var currentPixel: Int

        // Horizontal pass: yi is the current pixel index, yw the start of the current row
        var yi = 0
        var yw = 0
        for (y in 0 until h) {
            rSum = 0
            gSum = 0
            bSum = 0
            sumOutRed = 0
            sumOutGreen = 0
            sumOutBlue = 0
            sumInRed = 0
            sumInGreen = 0
            sumInBlue = 0
            // Seeds the window for column 0, repeating the row's first pixel for positions left of
            // the edge. Entries right of centre go into sumIn, and the centre and left side go
            // into sumOut.
            for (j in -radius..radius) {
                currentPixel = pix[yi + j.coerceAtLeast(0).coerceAtMost(wm)]
                stackStart = j + radius
                stack[stackStart][0] = (currentPixel and 0xff0000) shr 16
                stack[stackStart][1] = (currentPixel and 0x00ff00) shr 8
                stack[stackStart][2] = currentPixel and 0x0000ff
                
                // The weight falls linearly from radius+1 at the centre to 1 at each end.
                val weight: Int = rBlurMax - abs(j)
                rSum += stack[stackStart][0] * weight
                gSum += stack[stackStart][1] * weight
                bSum += stack[stackStart][2] * weight
                if (j > 0) {
                    sumInRed += stack[stackStart][0]
                    sumInGreen += stack[stackStart][1]
                    sumInBlue += stack[stackStart][2]
                } else {
                    sumOutRed += stack[stackStart][0]
                    sumOutGreen += stack[stackStart][1]
                    sumOutBlue += stack[stackStart][2]
                }
            }
            stackPointer = radius
            // Each step emits the current average, then slides the window one pixel to the right.
            for (xVal in 0 until w) {
                rTemp[yi] = divTable[rSum]
                gTemp[yi] = divTable[gSum]
                bTemp[yi] = divTable[bSum]

                // Subtracting sumOut lowers the weight of every centre and left entry by one,
                // which is what moving the window right does to them.
                rSum -= sumOutRed
                gSum -= sumOutGreen
                bSum -= sumOutBlue

                // Adding div before the modulo keeps the index non-negative. This slot holds the
                // leftmost entry, which leaves the window and is reused for the new rightmost
                // pixel.
                stackStart = stackPointer - radius + div
                val oldestEntry = stack[stackStart % div]

                sumOutRed -= oldestEntry[0]
                sumOutGreen -= oldestEntry[1]
                sumOutBlue -= oldestEntry[2]

                // The clamped indices are the same for every row, so they are computed only while
                // y is 0 and then reused.
                if (y == 0) {
                    // Clamping to wm repeats the row's last pixel once the window passes the right
                    // edge.
                    vMin[xVal] = (xVal + radius + 1).coerceAtMost(wm)
                }
                currentPixel = pix[yw + vMin[xVal]]

                oldestEntry[0] = (currentPixel and 0xff0000) shr 16
                oldestEntry[1] = (currentPixel and 0x00ff00) shr 8
                oldestEntry[2] = currentPixel and 0x0000ff

                sumInRed += oldestEntry[0]
                sumInGreen += oldestEntry[1]
                sumInBlue += oldestEntry[2]

                // Adding the updated sumIn raises each right-side weight by one, and the new pixel
                // enters at weight 1.
                rSum += sumInRed
                gSum += sumInGreen
                bSum += sumInBlue

                // The entry that becomes the centre moves from the incoming sum to the outgoing
                // sum, which keeps the split correct for the next step.
                stackPointer = (stackPointer + 1) % div
                val centreEntry = stack[stackPointer % div]

                sumOutRed += centreEntry[0]
                sumOutGreen += centreEntry[1]
                sumOutBlue += centreEntry[2]

                sumInRed -= centreEntry[0]
                sumInGreen -= centreEntry[1]
                sumInBlue -= centreEntry[2]

                yi++
            }
            yw += w
        }
        
        // Vertical pass: each column of the horizontally blurred channels goes through the same
        // sliding window, now stepping by w.
        i = 0
        while (i < w) {
            rSum = 0
            gSum = 0
            bSum = 0
            sumOutRed = 0
            sumOutGreen = 0
            sumOutBlue = 0
            sumInRed = 0
            sumInGreen = 0
            sumInBlue = 0
            
            // yp starts radius rows above the top, and coerceAtLeast(0) makes those rows read row
            // 0, repeating the top edge.
            var yp: Int = -radius * w
            for (j in -radius..radius) {
                val index = yp.coerceAtLeast(0) + i
                stackStart = j + radius
                stack[stackStart][0] = rTemp[index]
                stack[stackStart][1] = gTemp[index]
                stack[stackStart][2] = bTemp[index]
                
                val weight: Int = rBlurMax - abs(j)
                rSum += rTemp[index] * weight
                gSum += gTemp[index] * weight
                bSum += bTemp[index] * weight
                if (j > 0) {
                    sumInRed += stack[stackStart][0]
                    sumInGreen += stack[stackStart][1]
                    sumInBlue += stack[stackStart][2]
                } else {
                    sumOutRed += stack[stackStart][0]
                    sumOutGreen += stack[stackStart][1]
                    sumOutBlue += stack[stackStart][2]
                }
                if (j < hm) {
                    yp += w
                }
            }
            yp = i
            stackPointer = radius
            for (yVal in 0 until h) {
                // Alpha is kept from the scaled source pixel while the three blurred channels are
                // packed back in beside it.
                pix[yp] = (pix[yp] and 0xff000000.toInt()) or
                          (divTable[rSum] shl 16) or
                          (divTable[gSum] shl 8) or
                          divTable[bSum]
                
                rSum -= sumOutRed
                gSum -= sumOutGreen
                bSum -= sumOutBlue
                
                stackStart = stackPointer - radius + div
                val oldestEntry = stack[stackStart % div]
                
                sumOutRed -= oldestEntry[0]
                sumOutGreen -= oldestEntry[1]
                sumOutBlue -= oldestEntry[2]
                
                // Row offsets are computed once, on the first column, and overwrite the column
                // indices vMin held. rBlurMax equals radius+1, the row entering the window.
                if (i == 0) {
                    vMin[yVal] = (yVal + rBlurMax).coerceAtMost(hm) * w
                }
                val index = i + vMin[yVal]
                
                oldestEntry[0] = rTemp[index]
                oldestEntry[1] = gTemp[index]
                oldestEntry[2] = bTemp[index]
                
                sumInRed += oldestEntry[0]
                sumInGreen += oldestEntry[1]
                sumInBlue += oldestEntry[2]
                
                rSum += sumInRed
                gSum += sumInGreen
                bSum += sumInBlue
                
                stackPointer = (stackPointer + 1) % div
                val centreEntry = stack[stackPointer]
                
                sumOutRed += centreEntry[0]
                sumOutGreen += centreEntry[1]
                sumOutBlue += centreEntry[2]
                
                sumInRed -= centreEntry[0]
                sumInGreen -= centreEntry[1]
                sumInBlue -= centreEntry[2]
                
                yp += w
            }
            i++
        }
        // setPixels writes the blurred buffer into the scaled copy, and that copy is returned.
        bitmap.setPixels(pix, 0, w, 0, 0, w, h)
        return bitmap
    }
}
