package pro.teldalio.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.GraphicsLayer

/** A captured scene layer. */
internal class ChromeScene(val layer: GraphicsLayer) {
    /** True once the layer has recorded the scene. */
    var recorded: Boolean = false

    /** The scene's top-left offset. */
    var origin by mutableStateOf(Offset.Zero)

    /** The background behind the scene. */
    var background by mutableStateOf(Color.Transparent)
}
