/*
 * The compose editor's page. ComposeBodyWebView.loadComposeBodyHtml builds it around
 * <div id="riq_div">, which holds the body (a draft, a reply's editing div above the quote, or the
 * signature), and calls the functions below; the page answers through the Java's "composeBody"
 * bridge (ComposeBodyWebView.ComposeBodyJavascriptBridge).
 */

var snippets = [];       // the email templates (EmailTemplateDTO), as setSnippets hands them
var signature = '';      // the signature's text, as setSignature hands it
var savedRange = null;   // the caret in the editing area, kept while the page has no focus
var popupShortcut = '';  // the ";shortcut" the autocomplete popup shows, '' while it is closed
var lastSelection = -1;
var lastHeight = -1;

var BLOCK_TAGS = /^(ADDRESS|BLOCKQUOTE|DIV|DL|DT|DD|FORM|H[1-6]|HR|LI|OL|P|PRE|TABLE|TR|UL)$/;

// ---- Called by the Java

function makeEditable() {
    var area = editingArea();
    area.setAttribute('contenteditable', 'true');
    area.addEventListener('input', onInput);
    area.addEventListener('keyup', saveSelection);
    area.addEventListener('mouseup', saveSelection);
    document.addEventListener('selectionchange', saveSelection);
    $('#show_more').on('click', function () {
        $(this).remove();
        $('#riq_quote_block').show();
        reportHeight();
    });
    reportHeight();
}

function restoreSavedCursorPosition(position) {
    savedRange = rangeAtOffset(position);
}

function focusForEditingRestoringSelection(restoreSelection) {
    editingArea().focus();
    if (restoreSelection && savedRange) {
        select(savedRange);
    }
}

function blurActiveDiv() {
    if (document.activeElement) {
        document.activeElement.blur();
    }
}

function moveCursorToTopFront() {
    savedRange = rangeAtOffset(0);
    select(savedRange);
    window.scrollTo(0, 0);
}

function setSignature(text) {
    signature = text;
}

function setSnippets(templates) {
    snippets = templates || [];
}

// Hands the body to the bridge as it is sent: the quote shown, the editor's own parts left out.
function createHTMLForSending() {
    var body = bodyForSending();
    composeBody.onBodyHtmlForSendingReady(body.innerHTML, textOf(body), isBodyBlank());
}

// True while the user has written nothing: the editing area holds no more than the signature.
function isBodyBlank() {
    var text = textOf(editingArea());
    var signatureText = trimLines(signature);
    if (signatureText) {
        text = text.replace(signatureText, '');
    }
    return text.trim() === '';
}

// Puts a template's body in at the caret, in place of the ";shortcut" typed before it if given.
function replaceShortcutWithTemplateBody(shortcut, templateBody) {
    var range = caretRange();
    var node = range.startContainer;
    var end = range.startOffset;
    if (shortcut && node.nodeType === Node.TEXT_NODE
            && node.data.substring(end - shortcut.length, end) === shortcut) {
        range.setStart(node, end - shortcut.length);
    }
    insertAtCaret(range, fragmentOf(templateBody));
    popupShortcut = '';
    composeBody.onEmailTemplateInserted();
}

// The availability block: put in at the caret, replaced by a new one, or removed when html is ''.
function updateAvailability(html) {
    var block = document.getElementById('riq_availability');
    if (!html) {
        $(block).remove();
        reportHeight();
        return;
    }
    if (!block) {
        block = document.createElement('div');
        block.id = 'riq_availability';
        block.setAttribute('contenteditable', 'false');
        insertAtCaret(caretRange(), block);
    }
    block.innerHTML = html;
    reportHeight();
}

function insertLocation(location) {
    insertAtCaret(caretRange(), document.createTextNode(location));
}

// ---- The editor

// The part the user writes in: a reply's editing div above the quote, else the whole body.
function editingArea() {
    return document.getElementById('riq_editing_div') || document.getElementById('riq_div');
}

function onInput(event) {
    saveSelection();
    var range = caretRange();
    if (event.data) {
        var rect = caretRect(range);
        var body = bodyForSending();
        composeBody.onBodyContentChanged(Math.round(rect.left), Math.round(rect.top),
                Math.round(rect.right), Math.round(rect.bottom), event.data, body.innerHTML,
                textOf(body), isBodyBlank());
    }
    showOrHideShortcutPopup(range);
    reportHeight();
}

// Asks for the autocomplete popup while the word before the caret is a ";shortcut" that a
// template's shortcut matches (";" alone matches all), and to close it once it no longer is.
function showOrHideShortcutPopup(range) {
    var node = range.startContainer;
    var before = node.nodeType === Node.TEXT_NODE ? node.data.substring(0, range.startOffset) : '';
    var word = /(^|\s)(;\S*)$/.exec(before);
    var shortcut = word && matchesSnippet(word[2]) ? word[2] : '';
    if (shortcut || popupShortcut) {
        popupShortcut = shortcut;
        composeBody.onShowShortcutAutocompletePopup(shortcut, Math.round(caretRect(range).bottom));
    }
}

function matchesSnippet(shortcut) {
    var term = shortcut.substring(1);
    return snippets.some(function (snippet) {
        return (snippet.shortcuts || []).some(function (candidate) {
            return candidate.indexOf(term) >= 0;
        });
    });
}

function saveSelection() {
    var selection = window.getSelection();
    if (selection.rangeCount === 0
            || !editingArea().contains(selection.getRangeAt(0).startContainer)) {
        return;
    }
    savedRange = copyOf(selection.getRangeAt(0));
    var offset = caretOffset(savedRange);
    if (offset !== lastSelection) {
        lastSelection = offset;
        composeBody.onSelectionChanged(offset);
    }
}

function select(range) {
    var selection = window.getSelection();
    selection.removeAllRanges();
    selection.addRange(range);
}

function caretRange() {
    return savedRange ? copyOf(savedRange) : rangeAtOffset(0);
}

function copyOf(range) {
    var copy = document.createRange();
    copy.setStart(range.startContainer, range.startOffset);
    copy.setEnd(range.endContainer, range.endOffset);
    return copy;
}

// The number of characters in the editing area before the caret.
function caretOffset(range) {
    var before = document.createRange();
    before.selectNodeContents(editingArea());
    before.setEnd(range.startContainer, range.startOffset);
    return before.toString().length;
}

// A caret after offset characters of the editing area; 0 is the start of its first line.
function rangeAtOffset(offset) {
    var range = document.createRange();
    var seen = 0;
    var walker = document.createTreeWalker(editingArea(), NodeFilter.SHOW_TEXT, null, false);
    var node;
    while (offset > 0 && (node = walker.nextNode())) {
        if (seen + node.data.length >= offset) {
            range.setStart(node, offset - seen);
            range.collapse(true);
            return range;
        }
        seen += node.data.length;
    }
    node = editingArea();
    for (;;) {
        var child = node.firstChild;
        while (child && child.nodeType === Node.TEXT_NODE && !/\S/.test(child.data)) {
            child = child.nextSibling;
        }
        if (child && child.nodeType === Node.TEXT_NODE) {
            range.setStart(child, 0);
        } else if (child && !/^(BR|IMG)$/.test(child.nodeName) && child.firstChild) {
            node = child;
            continue;
        } else if (child) {
            range.setStartBefore(child);
        } else {
            range.setStart(node, 0);
        }
        range.collapse(true);
        return range;
    }
}

function caretRect(range) {
    var rect = range.getBoundingClientRect();
    if (!rect.bottom) {
        // a caret in an empty line has no box of its own: take its line's
        var container = range.startContainer;
        rect = (container.nodeType === Node.ELEMENT_NODE ? container : container.parentNode)
                .getBoundingClientRect();
    }
    return rect;
}

// Puts node (or a fragment's nodes) in place of the range, and the caret after it.
function insertAtCaret(range, node) {
    var last = node.nodeType === Node.DOCUMENT_FRAGMENT_NODE ? node.lastChild : node;
    range.deleteContents();
    range.insertNode(node);
    if (last) {
        range.setStartAfter(last);
        range.collapse(true);
    }
    savedRange = range;
    select(range);
    reportHeight();
}

// A template's body as nodes: HTML as it is, plain text with its line breaks.
function fragmentOf(body) {
    var holder = document.createElement('div');
    if (/<[a-z][^>]*>/i.test(body)) {
        holder.innerHTML = body;
    } else {
        var lines = body.split('\n');
        for (var i = 0; i < lines.length; i++) {
            if (i > 0) {
                holder.appendChild(document.createElement('br'));
            }
            holder.appendChild(document.createTextNode(lines[i]));
        }
    }
    var fragment = document.createDocumentFragment();
    while (holder.firstChild) {
        fragment.appendChild(holder.firstChild);
    }
    return fragment;
}

function bodyForSending() {
    var body = document.getElementById('riq_div').cloneNode(true);
    $(body).find('#show_more').remove();
    $(body).find('#riq_quote_block').removeAttr('style');
    $(body).find('[contenteditable]').removeAttr('contenteditable');
    $(body).find('img.inline_image_loading').removeClass('inline_image_loading')
            .filter('[class=""]').removeAttr('class');
    return body;
}

// The text of a body as its lines show it: a line per block and per <br>.
function textOf(root) {
    var text = '';
    function endLine() {
        text = text.replace(/ +$/, '');
        if (text && text.charAt(text.length - 1) !== '\n') {
            text += '\n';
        }
    }
    function walk(node) {
        if (node.nodeType === Node.TEXT_NODE) {
            text += node.data.replace(/[ \t\r\n]+/g, ' ');
        } else if (node.nodeName === 'BR') {
            text = text.replace(/ +$/, '') + '\n';
        } else if (node.nodeType === Node.ELEMENT_NODE && !/^(SCRIPT|STYLE)$/.test(node.nodeName)) {
            var block = BLOCK_TAGS.test(node.nodeName);
            if (block) {
                endLine();
            }
            for (var child = node.firstChild; child; child = child.nextSibling) {
                walk(child);
            }
            if (block) {
                endLine();
            }
        }
    }
    walk(root);
    return trimLines(text.replace(/\u00a0/g, ' '));
}

function trimLines(text) {
    return text.split('\n').map(function (line) {
        return line.trim();
    }).join('\n').trim();
}

function reportHeight() {
    var height = document.body.scrollHeight;
    if (height !== lastHeight) {
        lastHeight = height;
        composeBody.onViewHeightChanged(height);
    }
}
