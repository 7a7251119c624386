// Page functions that the reader calls by name; they answer through window.androidJS.
// Each page sets page_prev and page_next (relative links, "" for none).
function getTitleAndroid() { window.androidJS.getCurrentTitle(document.title); }
function isThereNextAndroid() { window.androidJS.isNext(page_next ? "1" : "0"); }
function isTherePrevAndroid() { window.androidJS.isPrev(page_prev ? "1" : "0"); }
function getScrollAndroid() { window.androidJS.getScroll("" + window.pageYOffset); }
function setScrollPosition(y) { window.scrollTo(0, parseInt(y, 10) || 0); }
function changeFontSize(size) {
	var current = parseInt(window.getComputedStyle(document.body).fontSize, 10);
	if (size == "increase") { size = Math.min(current + 2, 32) + "px"; }
	if (size == "decrease") { size = Math.max(current - 2, 14) + "px"; }
	document.body.style.fontSize = size;
}
function next() { if (page_next) { location.href = page_next; } }
function prev() { if (page_prev) { location.href = page_prev; } }
