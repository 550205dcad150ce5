#!/usr/bin/env python3
"""Writes kanji_info.sql and kanji_strokes.sql, the sources of kanji_info.db and kanji_strokes.db.

Inputs: pelrefen_words.db beside this script (the kanji of its words are covered), KANJIDIC2
(Debian package kanjidic-xml: /usr/share/edict/kanjidic2.xml.gz) for readings and stroke
counts, and the unpacked npm package hanzi-writer-data 2.0.1 (stroke medians in a 1024 box).

  python3 make_kanji_sql.py /path/to/hanzi-writer-data/package
  sqlite3 kanji_info.db < kanji_info.sql; sqlite3 kanji_strokes.db < kanji_strokes.sql

Each word is split into kanji and their readings inside the word by matching the kana against
the KANJIDIC readings (with rendaku and small-tsu variants). A kanji whose part of the reading
matches none is 'special'; a word where no kanji matches is read as a whole ('whole').
"""
import gzip, json, os, sqlite3, sys
import xml.etree.ElementTree as ET

HERE = os.path.dirname(os.path.abspath(__file__))
LEVELS = ['N5', 'N4', 'N3', 'N2', 'N1']
# Words read only as a whole (jukujikun), which sound-by-sound matching would split wrongly.
WHOLE_WORDS = {'今日', '明日'}
LABELS = {'on': '音读', 'kun': '训读', 'special': '特殊读音', 'whole': '熟字训'}
VOICED = dict(zip('かきくけこさしすせそたちつてとはひふへほ', 'がぎぐげござじずぜぞだぢづでどばびぶべぼ'))
HALF = dict(zip('はひふへほ', 'ぱぴぷぺぽ'))


def hira(s):
    return ''.join(chr(ord(c) - 0x60) if 'ァ' <= c <= 'ヶ' else c for c in s)


def is_kanji(c):
    return 0x3400 <= ord(c) <= 0x4DBF or 0x4E00 <= ord(c) <= 0x9FFF or 0xF900 <= ord(c) <= 0xFAFF


def esc(s):
    return 'NULL' if s is None else "'" + str(s).replace("'", "''") + "'"


def load_kanjidic(chars):
    info = {}
    with gzip.open('/usr/share/edict/kanjidic2.xml.gz') as f:
        for _, el in ET.iterparse(f):
            if el.tag != 'character':
                continue
            lit = el.findtext('literal')
            if lit in chars:
                on = [r.text for r in el.iter('reading') if r.get('r_type') == 'ja_on']
                kun = [r.text for r in el.iter('reading') if r.get('r_type') == 'ja_kun']
                info[lit] = {'on': on, 'kun': kun, 'strokes': int(el.findtext('misc/stroke_count'))}
            el.clear()
    return info


def candidates(info):
    """(surface in hiragana, dictionary reading, kind) for every reading and its sound changes."""
    out = []
    for r in info['on']:
        out.append((hira(r), r, 'on', ''))
    for r in info['kun']:
        stem, _, okurigana = r.replace('-', '').partition('.')
        out.append((stem, stem + okurigana, 'kun', okurigana))
    more = []
    for surface, reading, kind, okurigana in out:
        if surface and surface[0] in VOICED:
            more.append((VOICED[surface[0]] + surface[1:], reading, kind, okurigana))
        if surface and surface[0] in HALF:
            more.append((HALF[surface[0]] + surface[1:], reading, kind, okurigana))
        if len(surface) > 1 and surface[-1] in 'くつちき':
            more.append((surface[:-1] + 'っ', reading, kind, okurigana))
    return out + more


def align(word, kana, kd):
    """Best split of kana over the characters of word: a list of (kanji, reading, kind, actual)."""
    kana = hira(kana)
    best = [None]

    # Fewest unmatched kanji first; among equals, the most kun readings whose okurigana is the
    # kana written after the kanji (開ける is あ.ける, not あ.く).
    def go(i, j, acc, specials, okuri=0):
        if i == len(word):
            if j == len(kana) and (best[0] is None or (specials, -okuri) < best[0][0]):
                best[0] = ((specials, -okuri), list(acc))
            return
        c = word[i]
        if not is_kanji(c):
            if kana.startswith(hira(c), j):
                go(i + 1, j + 1, acc, specials, okuri)
            return
        for surface, reading, kind, okurigana in candidates(kd.get(c, {'on': [], 'kun': []})):
            if surface and kana.startswith(surface, j):
                hit = 1 if okurigana and hira(word[i + 1:]).startswith(okurigana) else 0
                acc.append((c, reading, kind, surface))
                go(i + 1, j + len(surface), acc, specials, okuri + hit)
                acc.pop()
        for n in range(1, 4):
            if j + n <= len(kana):
                acc.append((c, kana[j:j + n], 'special', kana[j:j + n]))
                go(i + 1, j + n, acc, specials + 1, okuri)
                acc.pop()

    go(0, 0, [], 0)
    kanji_count = sum(1 for c in word if is_kanji(c))
    if word in WHOLE_WORDS or best[0] is None or (kanji_count > 1 and best[0][0][0] == kanji_count):
        return [(c, kana, 'whole', kana) for c in word if is_kanji(c)]
    return best[0][1]


def medians_path(medians):
    # hanzi-writer draws in a 1024 box with y pointing up and the baseline at 900; KanjiVG-style
    # consumers expect a 109 box with y pointing down.
    k = 109 / 1024
    pts = [(x * k, (900 - y) * k) for x, y in medians]
    return 'M ' + ' L '.join('%.1f %.1f' % p for p in pts)


def main():
    strokes_dir = sys.argv[1]
    db = sqlite3.connect(os.path.join(HERE, 'pelrefen_words.db'))
    words = db.execute('SELECT id, jlpt_level, kanji, kana FROM words WHERE kanji IS NOT NULL ORDER BY id').fetchall()
    chars = sorted({c for _, _, w, _ in words for c in w if is_kanji(c)}, key=ord)
    kd = load_kanjidic(set(chars))

    rows = []  # (kanji, reading, kind, word_id, actual, level)
    for wid, level, w, kana in words:
        for c, reading, kind, actual in align(w, kana, kd):
            rows.append((c, reading, kind, wid, actual, level))

    level_of = {c: min((r[5] for r in rows if r[0] == c), key=LEVELS.index) for c in chars}
    out = ['-- Generated by make_kanji_sql.py from pelrefen_words.db and KANJIDIC2; see the script.',
           'BEGIN;',
           'CREATE TABLE kanji (kanji TEXT PRIMARY KEY, level TEXT, strokes INTEGER, word_count INTEGER NOT NULL, on_all TEXT, kun_all TEXT);',
           'CREATE TABLE kanji_word (kanji TEXT NOT NULL, reading TEXT NOT NULL, kind TEXT NOT NULL, word_id INTEGER NOT NULL, actual TEXT NOT NULL, level TEXT, sort INTEGER NOT NULL DEFAULT 0);',
           'CREATE INDEX idx_kanji_word ON kanji_word(kanji, word_id);',
           'CREATE TABLE kanji_homophone (kanji TEXT NOT NULL, reading TEXT NOT NULL, other TEXT NOT NULL, other_level TEXT, sort INTEGER NOT NULL DEFAULT 0);',
           'CREATE TABLE kanji_reading (kanji TEXT NOT NULL, reading TEXT NOT NULL, kind TEXT NOT NULL, label TEXT NOT NULL, word_count INTEGER NOT NULL, sort INTEGER NOT NULL DEFAULT 0);']
    for c in chars:
        mine = [r for r in rows if r[0] == c]
        info = kd.get(c, {'on': [], 'kun': [], 'strokes': None})
        out.append('INSERT INTO kanji VALUES (%s,%s,%s,%d,%s,%s);' % (
            esc(c), esc(level_of[c]), info['strokes'] or 'NULL', len({r[3] for r in mine}),
            esc('・'.join(info['on'])), esc('・'.join(info['kun']))))
        mine.sort(key=lambda r: (LEVELS.index(r[5]), r[3]))
        for i, r in enumerate(mine):
            out.append('INSERT INTO kanji_word VALUES (%s,%s,%s,%d,%s,%s,%d);' % (
                esc(c), esc(r[1]), esc(r[2]), r[3], esc(r[4]), esc(r[5]), i))
        groups = {}
        for r in mine:
            groups.setdefault((r[1], r[2]), set()).add(r[3])
        for i, ((reading, kind), ids) in enumerate(sorted(groups.items(), key=lambda g: (-len(g[1]), g[0]))):
            out.append('INSERT INTO kanji_reading VALUES (%s,%s,%s,%s,%d,%d);' % (
                esc(c), esc(reading), esc(kind), esc(LABELS[kind]), len(ids), i))
            if kind == 'on':
                others = [o for o in chars if o != c and reading in kd.get(o, {'on': []})['on']]
                for k, o in enumerate(others):
                    out.append('INSERT INTO kanji_homophone VALUES (%s,%s,%s,%s,%d);' % (
                        esc(c), esc(reading), esc(o), esc(level_of[o]), k))
    out.append('COMMIT;')
    with open(os.path.join(HERE, 'kanji_info.sql'), 'w') as f:
        f.write('\n'.join(out) + '\n')

    st = ['-- Generated by make_kanji_sql.py from hanzi-writer-data 2.0.1 (stroke medians); see the script.',
          'BEGIN;',
          'CREATE TABLE kanji_strokes (kanji TEXT PRIMARY KEY, stroke_data TEXT NOT NULL);']
    for c in chars:
        p = os.path.join(strokes_dir, c + '.json')
        if not os.path.exists(p):
            continue
        data = json.load(open(p))
        strokes = [{'order': i + 1, 'path': medians_path(m)} for i, m in enumerate(data['medians'])]
        st.append('INSERT INTO kanji_strokes VALUES (%s,%s);' % (
            esc(c), esc(json.dumps({'width': 109, 'height': 109, 'strokes': strokes}, ensure_ascii=False, separators=(',', ':')))))
    st.append('COMMIT;')
    with open(os.path.join(HERE, 'kanji_strokes.sql'), 'w') as f:
        f.write('\n'.join(st) + '\n')


if __name__ == '__main__':
    main()
