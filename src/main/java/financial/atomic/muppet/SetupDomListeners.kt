/*
 * Registers JavaScript listeners that report page events back through the object named by tag. The
 * three scripts run in order, and each is awaited through the suspending evaluate.
 */
package financial.atomic.muppet

/**
 * DOMContentLoaded arrives as domcontentloaded, load stays load, and all seven mutation events
 * become domchange.
 */
internal suspend inline fun Page.setupDomListeners() {
    // Monitor when the dom is ready
    "window.addEventListener('DOMContentLoaded', (e) => ".let { js ->
        evaluate("$js$tag.event(e.type.toLowerCase()))")
    }

    // Monitor for window.onload event
    "window.addEventListener('load', (e) => ".let { js ->
        evaluate("$js$tag.event(e.type))")
    }

    // Monitor for DOM changes
    evaluate(
        """
				[
                    'DOMSubtreeModified', 'DOMNodeInserted', 'DOMNodeRemoved',
                    'DOMNodeRemovedFromDocument', 'DOMNodeInsertedIntoDocument',
                    'DOMAttrModified', 'DOMCharacterDataModified'
                ].forEach(event =>
				    document.addEventListener(event, () => $tag.event('domchange'))
				)
			"""
    )
}
