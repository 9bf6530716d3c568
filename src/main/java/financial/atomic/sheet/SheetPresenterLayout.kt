/*
 * The presentation layer an overlay session puts over a host Activity. It is a full-size
 * FrameLayout added over the Activity's android.R.id.content. In the FORM_SHEET style it holds a
 * SheetContainer, whose sheet is the content slot, so the content slides up over a dimming scrim;
 * in the FULL_SCREEN style the content slot is a plain full-size frame. Attaching and detaching
 * are OverlayLayout's.
 */
package financial.atomic.sheet

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.FrameLayout
import financial.atomic.overlay.OverlayLayout
import financial.atomic.transact.Config

/**
 * Root of an overlay presentation on [activity], laid out for [presentationStyle]. Transact's
 * views go into [content]; [sheetLayout] is the sheet host in the FORM_SHEET style and null
 * otherwise.
 */
@SuppressLint("ViewConstructor")
public class SheetPresenterLayout(
    activity: Activity,
    presentationStyle: Config.PresentationStyle,
) : OverlayLayout(activity) {

    /**
     * The sheet host: it presents the sheet by itself while any of the sheet's children is on
     * screen, and may show the sheet as a card on large windows.
     */
    public val sheetLayout: SheetContainer? =
        if (presentationStyle == Config.PresentationStyle.FORM_SHEET) {
            SheetContainer(activity, syncOnPreDraw = true, cardAllowed = true)
        } else {
            null
        }

    /** The slot that receives Transact's views: the sheet itself, or a plain full-size frame. */
    public val content: FrameLayout = sheetLayout?.sheet ?: FrameLayout(activity)

    init {
        addView(sheetLayout ?: content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
