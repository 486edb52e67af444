/*
 * Inline images of the compose body (loaded by ComposeBodyWebView.loadComposeBodyHtml): an
 * <img src="cid:..."> of a quoted or drafted message shows a spinner
 * (inline_image_loading_spinner.css) until the Java hands the file of its attachment.
 */

// Finds the images that still point at a content id and tells the bridge their sources; the Java
// then asks for the attachments and calls replaceByImgWithFileSrc for each inline one. Images wider
// than the page (WEBVIEW_WIDTH, set by the Java in dp) are scaled down to it.
function getImgTagsWithSrcContainsCid() {
    var sources = [];
    $('#riq_div img').each(function () {
        var src = this.getAttribute('src') || '';
        if (src.indexOf('cid:') === 0) {
            sources.push(src);
            $(this).addClass('inline_image_loading');
        }
        var width = parseInt(this.getAttribute('width'), 10);
        if (WEBVIEW_WIDTH > 0 && width > WEBVIEW_WIDTH) {
            this.setAttribute('width', WEBVIEW_WIDTH);
            this.removeAttribute('height');
        }
    });
    composeBody.onImageCidSourcesFound(JSON.stringify(sources));
}

// Shows the attachment's file in the images of content id cid.
function replaceByImgWithFileSrc(cid, fileSrc, description) {
    $('#riq_div img').each(function () {
        if (this.getAttribute('src') === 'cid:' + cid) {
            this.setAttribute('src', fileSrc);
            if (description) {
                this.setAttribute('alt', description);
            }
            $(this).removeClass('inline_image_loading').filter('[class=""]').removeAttr('class');
        }
    });
}
