// Stand-in for MaterialShowcaseView's config (not served): the delay before each item of a sequence shows.
package uk.co.deanwild.materialshowcaseview

/**
 * The library's config also holds colours and shape; this stub keeps only the delay.
 */
class ShowcaseConfig {
    internal var delay = 0L

    fun setDelay(delay: Long) {
        this.delay = delay
    }
}
