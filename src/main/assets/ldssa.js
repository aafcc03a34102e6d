/*
 * Reader page helpers. This file is parsed at the start of <body>, before the page content, so
 * nothing here touches the DOM at parse time. The app calls the functions through javascript:
 * URLs once the page has loaded. Plain ES5 so older Android WebViews can run it.
 */

/* Elements whose text is never highlighted. */
var LDSSA_SKIP_TAGS = { SCRIPT: 1, STYLE: 1, NOSCRIPT: 1, TEXTAREA: 1, SELECT: 1, OPTION: 1 };

function ldssaEscapeRegExp(text) {
   return text.replace(/[.*+?^${}()|[\]\\\/-]/g, "\\$&");
}

/* True for letters (any script with case), digits and underscore. */
function ldssaIsWordChar(c) {
   if (!c) {
      return false;
   }
   return /[0-9A-Za-z_]/.test(c) || c.toLowerCase() !== c.toUpperCase();
}

function ldssaCollectTextNodes(node, out) {
   for (var child = node.firstChild; child; child = child.nextSibling) {
      if (child.nodeType === 3) {
         if (child.nodeValue) {
            out.push(child);
         }
      } else if (child.nodeType === 1) {
         if (LDSSA_SKIP_TAGS[child.nodeName.toUpperCase()]) {
            continue;
         }
         // Text already wrapped by an earlier call is left alone.
         if (child.nodeName.toUpperCase() === "SPAN" && /(^|\s)highlight(\s|$)/.test(child.className)) {
            continue;
         }
         ldssaCollectTextNodes(child, out);
      }
   }
}

/*
 * Wraps each case-insensitive occurrence of each word that starts a word in
 * <span class="highlight">. "lantern" also marks the start of "Lanterns".
 * Example: highlightKeywords("lantern||river", "||")
 */
function highlightKeywords(words, separator) {
   if (!words || !document.body) {
      return;
   }
   var list = separator ? String(words).split(separator) : [String(words)];
   var parts = [];
   for (var i = 0; i < list.length; i++) {
      var word = list[i].replace(/^\s+|\s+$/g, "");
      if (word.length > 0) {
         parts.push(word);
      }
   }
   if (parts.length === 0) {
      return;
   }
   // Longest first, so "riverbank" wins over "river" at the same position.
   parts.sort(function (a, b) { return b.length - a.length; });
   for (var j = 0; j < parts.length; j++) {
      parts[j] = ldssaEscapeRegExp(parts[j]);
   }
   var re = new RegExp(parts.join("|"), "gi");

   var textNodes = [];
   ldssaCollectTextNodes(document.body, textNodes);

   for (var n = 0; n < textNodes.length; n++) {
      var node = textNodes[n];
      var text = node.nodeValue;
      var matches = [];
      var m;
      re.lastIndex = 0;
      while ((m = re.exec(text)) !== null) {
         if (m[0].length === 0) {
            re.lastIndex = m.index + 1;
            continue;
         }
         if (m.index > 0 && ldssaIsWordChar(text.charAt(m.index - 1))) {
            // Inside a word: try again from the next character.
            re.lastIndex = m.index + 1;
            continue;
         }
         matches.push({ start: m.index, end: m.index + m[0].length });
      }
      if (matches.length === 0) {
         continue;
      }
      var fragment = document.createDocumentFragment();
      var pos = 0;
      for (var k = 0; k < matches.length; k++) {
         if (matches[k].start > pos) {
            fragment.appendChild(document.createTextNode(text.substring(pos, matches[k].start)));
         }
         var span = document.createElement("span");
         span.className = "highlight";
         span.appendChild(document.createTextNode(text.substring(matches[k].start, matches[k].end)));
         fragment.appendChild(span);
         pos = matches[k].end;
      }
      if (pos < text.length) {
         fragment.appendChild(document.createTextNode(text.substring(pos)));
      }
      node.parentNode.replaceChild(fragment, node);
   }
}

/* The element whose uri attribute equals uri, or null. */
function ldssaFindByUri(uri) {
   var all = document.getElementsByTagName("*");
   for (var i = 0; i < all.length; i++) {
      if (all[i].getAttribute("uri") === uri) {
         return all[i];
      }
   }
   return null;
}

/*
 * Scrolls the element with the given uri into view. keys, if given, is a comma-separated list
 * of verse numbers; each matching verse (uri base + "." + key) gets the class "marked".
 * Example: scrollToElementUri('/scriptures/bofm/alder/1.3', '3,4')
 */
function scrollToElementUri(uri, keys) {
   if (!uri) {
      return;
   }
   uri = String(uri);

   if (keys) {
      var dot = uri.lastIndexOf(".");
      var base = dot > uri.lastIndexOf("/") ? uri.substring(0, dot) : uri;
      var keyList = String(keys).split(",");
      for (var i = 0; i < keyList.length; i++) {
         var key = keyList[i].replace(/^\s+|\s+$/g, "");
         if (key.length === 0) {
            continue;
         }
         var verse = ldssaFindByUri(base + "." + key);
         if (verse && !/(^|\s)marked(\s|$)/.test(verse.className)) {
            verse.className = verse.className ? verse.className + " marked" : "marked";
         }
      }
   }

   var target = ldssaFindByUri(uri);
   if (!target) {
      return;
   }
   if (target.scrollIntoView) {
      target.scrollIntoView();
   } else {
      var top = 0;
      for (var el = target; el; el = el.offsetParent) {
         top += el.offsetTop;
      }
      window.scrollTo(0, top);
   }
}
