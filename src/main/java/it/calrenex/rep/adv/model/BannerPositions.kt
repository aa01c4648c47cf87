/*
 * Map from each page banner position (top, middle, floor) to an integer.
 */
package it.calrenex.rep.adv.model

class BannerPositions : HashMap<BannerPositions.AdvPositions, Int>() {
    enum class AdvPositions {
        PageTop,
        PageMiddle,
        PageFloor
    }
}
