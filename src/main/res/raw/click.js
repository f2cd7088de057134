// Word and sentence handling for the lesson page (HLWebView): a word is a span whose class is a
// six-character prefix and the word id; a sentence is every element with class si<n>.
function words(id) {
    return Array.prototype.filter.call(document.getElementsByTagName('span'),
        function (s) { return s.className.substring(6) == id; });
}
function senIndex(el) {
    for (; el && el.className !== undefined; el = el.parentNode) {
        var m = /(?:^|\s)si(\d+)(?:\s|$)/.exec(el.className);
        if (m) return m[1];
    }
    return '-1';
}
function highlight(id, color, flag) {
    words(id).forEach(function (s) { s.style.backgroundColor = flag ? color : 'transparent'; });
}
function underline(id, show, dotted, color) {
    words(id).forEach(function (s) {
        s.style.borderBottom = show ? '2px ' + (dotted ? 'dotted' : 'solid') + ' ' + color : 'none';
    });
}
var currentSen = [];
function highlightSen(sel, factor, color) {
    currentSen.forEach(function (e) { e.style.color = ''; e.style.fontWeight = ''; });
    currentSen = sel ? Array.prototype.slice.call(document.querySelectorAll(sel)) : [];
    currentSen.forEach(function (e) { e.style.color = color; e.style.fontWeight = 'bold'; });
    if (currentSen.length) window.scrollTo(0, Math.max(0, currentSen[0].offsetTop * factor - window.innerHeight / 3));
}
function getpos() {
    var pos = [], all = document.querySelectorAll('[class]');
    for (var i = 0; i < all.length; i++) {
        var m = /(?:^|\s)si(\d+)(?:\s|$)/.exec(all[i].className);
        if (m && pos[+m[1]] === undefined) pos[+m[1]] = all[i].getBoundingClientRect().top + window.scrollY;
    }
    for (var j = 0; j < pos.length; j++) if (pos[j] === undefined) pos[j] = j ? pos[j - 1] : 0;
    Android.getSentencePos(JSON.stringify(pos));
}
document.addEventListener('click', function (e) {
    var s = e.target;
    if (!s || s.tagName != 'SPAN' || !s.className) return;
    var sen = senIndex(s), text = '';
    if (sen != '-1') document.querySelectorAll('.si' + sen).forEach(function (x) { text += x.textContent + ' '; });
    Android.onWordSelect(s.className.substring(6), sen, text);
});
