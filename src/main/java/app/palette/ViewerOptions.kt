package app.palette

/**
 * Viewer settings. [scrollMode] "horizontal" pages sideways, anything else scrolls vertically;
 * [colorMode] "dark" or "light" forces the chrome theme, anything else follows the system;
 * [nightMode] "on" inverts the pages, "system" follows the device, anything else is off.
 * [allowSave] enables the file actions (share, save, print); [customTitle] is the title and the
 * base name of shared and printed files.
 */
data class ViewerOptions(
    val scrollMode: String = "vertical",
    val colorMode: String = "auto",
    val nightMode: String = "off",
    val accentColor: Int = 0xFF2196F3.toInt(),
    val customTitle: String = "",
    val showControls: Boolean = true,
    val showPageIndicator: Boolean = true,
    val showScrollbar: Boolean = true,
    val zoomEnabled: Boolean = true,
    val enableBookmarks: Boolean = true,
    val rememberPosition: Boolean = true,
    val allowSave: Boolean = false,
)
