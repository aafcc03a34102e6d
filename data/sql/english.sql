-- Sample English book (edition 1), shipped in the app as bom.en.1.zbook.
-- All names and text are invented sample content.
CREATE TABLE node (id INTEGER PRIMARY KEY, parent_id INTEGER, title TEXT, subtitle TEXT, short_title TEXT, uri TEXT, content TEXT, display_order INTEGER);
CREATE TABLE media (uri TEXT, type TEXT, link TEXT);
CREATE TABLE css (css TEXT);

INSERT INTO node VALUES (1, 0, 'Introduction', NULL, 'Introduction', '/scriptures/bofm/introduction',
'<h1 class="title">Introduction</h1><p>This sample book tells, in two short books, of a journey up the river Tessaly and of a meeting upon a frozen lake.</p><p>Begin with the departure from Mirrowfield in <a href="/scriptures/bofm/alder/1.2">Alder 1:2</a>, or read of the empty hall on the island in <a href="/scriptures/bofm/brenna/2.3">Brenna 2:3</a>.</p>',
1);

INSERT INTO node VALUES (2, 0, 'Reference Guide', NULL, 'Reference Guide', '/scriptures/bofm/reference',
'<h1 class="title">Reference Guide</h1><p>Places and events in this book:</p><ul><li>Mirrowfield, the river town: <a href="/scriptures/bofm/alder/1.1">Alder 1:1</a></li><li>Harrowgate, the village of potters: <a href="/scriptures/bofm/alder/2.2">Alder 2:2</a></li><li>The western fork and the lake of still water: <a href="/scriptures/bofm/alder/3.2">Alder 3:2–4</a></li><li>The island of Caer Thule: <a href="/scriptures/bofm/brenna/1.3">Brenna 1:3</a></li><li>The hall of meeting: <a href="/scriptures/bofm/brenna/3.4">Brenna 3:4</a></li></ul>',
2);

INSERT INTO node VALUES (3, 0, 'Alder', 'The Journey up the River', 'Alder', '/scriptures/bofm/alder', NULL, 3);

INSERT INTO node VALUES (4, 3, 'Alder 1', NULL, 'Alder 1', '/scriptures/bofm/alder/1',
'<h1 class="title">Alder 1</h1><p class="verse" uri="/scriptures/bofm/alder/1.1"><span class="verse-number">1</span> In the days when the river Tessaly ran high, Alder son of Corwen dwelt in the town of Mirrowfield beside the reed banks.</p><p class="verse" uri="/scriptures/bofm/alder/1.2"><span class="verse-number">2</span> And it came to pass that the elders of Mirrowfield gathered at dusk and lit a single lantern upon the old stone bridge.</p><p class="verse" uri="/scriptures/bofm/alder/1.3"><span class="verse-number">3</span> Alder looked upon the lantern and said: Let us carry this light beyond the hills, that the far towns may know the way home.</p><p class="verse" uri="/scriptures/bofm/alder/1.4"><span class="verse-number">4</span> So he made ready a boat of ash wood, and his sister Ilsa packed bread, salt and a coil of rope.</p><p class="verse" uri="/scriptures/bofm/alder/1.5"><span class="verse-number">5</span> They set out before morning, and the lanterns of the town grew small behind them like sparks upon the water.</p>',
4);

INSERT INTO node VALUES (5, 3, 'Alder 2', NULL, 'Alder 2', '/scriptures/bofm/alder/2',
'<h1 class="title">Alder 2</h1><p class="verse" uri="/scriptures/bofm/alder/2.1"><span class="verse-number">1</span> For seven days Alder and Ilsa rowed against the current, and the reeds gave way to grey cliffs.</p><p class="verse" uri="/scriptures/bofm/alder/2.2"><span class="verse-number">2</span> On the eighth day they came to Harrowgate, a village of potters, where no one had heard of Mirrowfield.</p><p class="verse" uri="/scriptures/bofm/alder/2.3"><span class="verse-number">3</span> The potters gave them lodging and asked what news they carried from the lowlands.</p><p class="verse" uri="/scriptures/bofm/alder/2.4"><span class="verse-number">4</span> Alder told them of the bridge and the elders, and the children of the village listened until the fire burned low.</p>',
5);

INSERT INTO node VALUES (6, 3, 'Alder 3', NULL, 'Alder 3', '/scriptures/bofm/alder/3',
'<h1 class="title">Alder 3</h1><p class="verse" uri="/scriptures/bofm/alder/3.1"><span class="verse-number">1</span> Beyond Harrowgate the river divided, and a cold wind came down from the northern pass.</p><p class="verse" uri="/scriptures/bofm/alder/3.2"><span class="verse-number">2</span> Ilsa climbed a tall pine and saw the western fork winding toward a lake of still water.</p><p class="verse" uri="/scriptures/bofm/alder/3.3"><span class="verse-number">3</span> Alder chose the western fork, though the boatmen of Harrowgate warned that the lake was deep and strange.</p><p class="verse" uri="/scriptures/bofm/alder/3.4"><span class="verse-number">4</span> At nightfall they reached its shore and drew the boat up among the smooth white stones.</p><p class="verse" uri="/scriptures/bofm/alder/3.5"><span class="verse-number">5</span> And they slept there, and dreamed of home.</p>',
6);

INSERT INTO node VALUES (7, 0, 'Brenna', 'The Ferry Keeper of the Still Lake', 'Brenna', '/scriptures/bofm/brenna', NULL, 7);

INSERT INTO node VALUES (8, 7, 'Brenna 1', NULL, 'Brenna 1', '/scriptures/bofm/brenna/1',
'<h1 class="title">Brenna 1</h1><p class="verse" uri="/scriptures/bofm/brenna/1.1"><span class="verse-number">1</span> Brenna daughter of Oswy kept the ferry at the lake of still water in the years after Alder passed that way.</p><p class="verse" uri="/scriptures/bofm/brenna/1.2"><span class="verse-number">2</span> She remembered the stranger from the lowlands and the light he had carried across the hills.</p><p class="verse" uri="/scriptures/bofm/brenna/1.3"><span class="verse-number">3</span> When the lake froze early one winter, Brenna walked over the ice to the island of Caer Thule.</p><p class="verse" uri="/scriptures/bofm/brenna/1.4"><span class="verse-number">4</span> There she found an empty hall, and in it a table set for many guests.</p>',
8);

INSERT INTO node VALUES (9, 7, 'Brenna 2', NULL, 'Brenna 2', '/scriptures/bofm/brenna/2',
'<h1 class="title">Brenna 2</h1><p class="verse" uri="/scriptures/bofm/brenna/2.1"><span class="verse-number">1</span> Brenna waited in the hall until evening, and no guest came.</p><p class="verse" uri="/scriptures/bofm/brenna/2.2"><span class="verse-number">2</span> Then she took the lantern from her pack and set it upon the table, and the dark corners of the hall grew bright.</p><p class="verse" uri="/scriptures/bofm/brenna/2.3"><span class="verse-number">3</span> Out of the mist came the island folk, who had hidden from the cold, and they gathered around the lantern in wonder.</p><p class="verse" uri="/scriptures/bofm/brenna/2.4"><span class="verse-number">4</span> Their eldest, a woman named Mereth, said: We had forgotten that light could be carried; teach us the way of it.</p><p class="verse" uri="/scriptures/bofm/brenna/2.5"><span class="verse-number">5</span> So Brenna stayed among them through the winter and taught them the craft of glass and wick.</p>',
9);

INSERT INTO node VALUES (10, 7, 'Brenna 3', NULL, 'Brenna 3', '/scriptures/bofm/brenna/3',
'<h1 class="title">Brenna 3</h1><p class="verse" uri="/scriptures/bofm/brenna/3.1"><span class="verse-number">1</span> When the ice broke in spring, Brenna returned across the lake with Mereth and three of the island folk.</p><p class="verse" uri="/scriptures/bofm/brenna/3.2"><span class="verse-number">2</span> The people of the shore received them with bread and song.</p><p class="verse" uri="/scriptures/bofm/brenna/3.3"><span class="verse-number">3</span> That summer the two peoples sowed the fields together, and the harvest was greater than any the elders could recall.</p><p class="verse" uri="/scriptures/bofm/brenna/3.4"><span class="verse-number">4</span> And they built a hall of meeting upon the shore, and kept its door open toward the water.</p>',
10);

INSERT INTO media VALUES ('/scriptures/bofm/alder/1', 'mp3', 'https://content.example/mobile/glweb2/audio/English/alder-1.mp3');

INSERT INTO css VALUES ('p.verse { margin-bottom: 0.4em; }');
