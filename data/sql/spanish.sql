-- Sample Spanish book (edition 1), served as bom.es.1.zbook.
-- All names and text are invented sample content.
CREATE TABLE node (id INTEGER PRIMARY KEY, parent_id INTEGER, title TEXT, subtitle TEXT, short_title TEXT, uri TEXT, content TEXT, display_order INTEGER);
CREATE TABLE media (uri TEXT, type TEXT, link TEXT);
CREATE TABLE css (css TEXT);

INSERT INTO node VALUES (1, 0, 'Introducción', NULL, 'Introducción', '/scriptures/bofm/introduction',
'<h1 class="title">Introducción</h1><p>Este libro de muestra cuenta, en dos libros breves, un viaje río arriba por el Tessaly y un encuentro sobre un lago helado.</p><p>Comience con la partida de Mirrowfield en <a href="/scriptures/bofm/alder/1.2">Alder 1:2</a>, o lea acerca de la sala vacía de la isla en <a href="/scriptures/bofm/brenna/2.3">Brenna 2:3</a>.</p>',
1);

INSERT INTO node VALUES (2, 0, 'Guía de referencia', NULL, 'Guía de referencia', '/scriptures/bofm/reference',
'<h1 class="title">Guía de referencia</h1><p>Lugares y sucesos de este libro:</p><ul><li>Mirrowfield, la villa del río: <a href="/scriptures/bofm/alder/1.1">Alder 1:1</a></li><li>Harrowgate, la aldea de alfareros: <a href="/scriptures/bofm/alder/2.2">Alder 2:2–4</a></li><li>La isla de Caer Thule: <a href="/scriptures/bofm/brenna/1.3">Brenna 1:3</a></li><li>Mereth y la gente de la isla: <a href="/scriptures/bofm/brenna/2.4">Brenna 2:4</a></li></ul>',
2);

INSERT INTO node VALUES (3, 0, 'Alder', 'El viaje río arriba', 'Alder', '/scriptures/bofm/alder', NULL, 3);

INSERT INTO node VALUES (4, 3, 'Alder 1', NULL, 'Alder 1', '/scriptures/bofm/alder/1',
'<h1 class="title">Alder 1</h1><p class="verse" uri="/scriptures/bofm/alder/1.1"><span class="verse-number">1</span> En los días en que el río Tessaly bajaba crecido, Alder hijo de Corwen vivía en la villa de Mirrowfield, junto a los juncos.</p><p class="verse" uri="/scriptures/bofm/alder/1.2"><span class="verse-number">2</span> Y sucedió que los ancianos de Mirrowfield se reunieron al anochecer y encendieron un faro sobre el viejo puente de piedra.</p><p class="verse" uri="/scriptures/bofm/alder/1.3"><span class="verse-number">3</span> Alder miró el faro y dijo: Llevemos esta luz más allá de las colinas, para que las villas lejanas conozcan el camino de regreso.</p><p class="verse" uri="/scriptures/bofm/alder/1.4"><span class="verse-number">4</span> Así preparó una barca de madera de fresno, y su hermana Ilsa guardó pan, sal y una cuerda.</p><p class="verse" uri="/scriptures/bofm/alder/1.5"><span class="verse-number">5</span> Partieron antes del alba, y las luces de la villa se hicieron pequeñas detrás de ellos, como chispas sobre el agua.</p>',
4);

INSERT INTO node VALUES (5, 3, 'Alder 2', NULL, 'Alder 2', '/scriptures/bofm/alder/2',
'<h1 class="title">Alder 2</h1><p class="verse" uri="/scriptures/bofm/alder/2.1"><span class="verse-number">1</span> Durante siete días Alder e Ilsa remaron contra la corriente, y los juncos dieron paso a acantilados grises.</p><p class="verse" uri="/scriptures/bofm/alder/2.2"><span class="verse-number">2</span> Al octavo día llegaron a Harrowgate, una aldea de alfareros donde nadie había oído hablar de Mirrowfield.</p><p class="verse" uri="/scriptures/bofm/alder/2.3"><span class="verse-number">3</span> Los alfareros les dieron posada y les preguntaron qué noticias traían de las tierras bajas.</p><p class="verse" uri="/scriptures/bofm/alder/2.4"><span class="verse-number">4</span> Alder les habló del puente y de los ancianos, y los niños de la aldea escucharon hasta que el fuego se apagó.</p>',
5);

INSERT INTO node VALUES (6, 0, 'Brenna', 'La barquera del lago quieto', 'Brenna', '/scriptures/bofm/brenna', NULL, 6);

INSERT INTO node VALUES (7, 6, 'Brenna 1', NULL, 'Brenna 1', '/scriptures/bofm/brenna/1',
'<h1 class="title">Brenna 1</h1><p class="verse" uri="/scriptures/bofm/brenna/1.1"><span class="verse-number">1</span> Brenna hija de Oswy guardaba la barca del lago de aguas quietas en los años después de que Alder pasó por allí.</p><p class="verse" uri="/scriptures/bofm/brenna/1.2"><span class="verse-number">2</span> Recordaba al forastero de las tierras bajas y la luz que había llevado a través de las colinas.</p><p class="verse" uri="/scriptures/bofm/brenna/1.3"><span class="verse-number">3</span> Cuando el lago se heló temprano un invierno, Brenna caminó sobre el hielo hasta la isla de Caer Thule.</p><p class="verse" uri="/scriptures/bofm/brenna/1.4"><span class="verse-number">4</span> Allí halló una sala vacía, y en ella una mesa puesta para muchos huéspedes.</p>',
7);

INSERT INTO node VALUES (8, 6, 'Brenna 2', NULL, 'Brenna 2', '/scriptures/bofm/brenna/2',
'<h1 class="title">Brenna 2</h1><p class="verse" uri="/scriptures/bofm/brenna/2.1"><span class="verse-number">1</span> Brenna esperó en la sala hasta la tarde, y ningún huésped llegó.</p><p class="verse" uri="/scriptures/bofm/brenna/2.2"><span class="verse-number">2</span> Entonces sacó de su morral un pequeño faro de vidrio y lo puso sobre la mesa, y los rincones oscuros de la sala se iluminaron.</p><p class="verse" uri="/scriptures/bofm/brenna/2.3"><span class="verse-number">3</span> De entre la niebla salió la gente de la isla, que se había escondido del frío, y se reunió en torno al faro con asombro.</p><p class="verse" uri="/scriptures/bofm/brenna/2.4"><span class="verse-number">4</span> La mayor de ellos, una mujer llamada Mereth, dijo: Habíamos olvidado que la luz se puede llevar; enséñanos cómo.</p><p class="verse" uri="/scriptures/bofm/brenna/2.5"><span class="verse-number">5</span> Así Brenna se quedó con ellos todo el invierno y les enseñó el oficio del vidrio y la mecha.</p>',
8);

INSERT INTO css VALUES ('p.verse { margin-bottom: 0.4em; }');
