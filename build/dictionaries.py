#!/usr/bin/env python3
"""Makes the app's dictionary asset from the text source in src/main/dictionaries.

Usage: python3 build/dictionaries.py OUT_DIR
Writes OUT_DIR/dictionaries/dictionaries.db (the tables dictionary/ reads) and
OUT_DIR/dictionaries/dictionaries-db.version.json. The version is a hash of zh.tsv, en.tsv and this
script, so a change of source makes the app extract the db again.

zh.tsv: traditional, simplified, pinyin, frequency, short_english, long_english, variants.
en.tsv: word, phonetic, short_simplified, short_traditional, long_simplified, long_traditional, forms.
Long definitions write their lines separated by '|'; variants and forms are separated by ','.
"""
import hashlib, json, os, sqlite3, sys

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
src = os.path.join(root, 'src', 'main', 'dictionaries')
schema = '''
CREATE TABLE zh_entries (id INTEGER PRIMARY KEY, traditional TEXT NOT NULL, simplified TEXT, pinyin TEXT,
  short_english TEXT, long_english TEXT, variants TEXT, frequency INTEGER);
CREATE TABLE zh_keys (key TEXT NOT NULL, entry_id INTEGER NOT NULL);
CREATE TABLE zh_variants (variant TEXT NOT NULL, entry_id INTEGER NOT NULL);
CREATE TABLE en_entries (word TEXT PRIMARY KEY, phonetic TEXT, short_simplified TEXT, short_traditional TEXT,
  long_simplified TEXT, long_traditional TEXT, forms TEXT);
CREATE TABLE en_forms (form TEXT PRIMARY KEY, headword TEXT NOT NULL);
CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT);
CREATE INDEX zh_keys_key ON zh_keys (key);
CREATE INDEX zh_variants_variant ON zh_variants (variant);
'''


def rows(name):
    lines = open(os.path.join(src, name), encoding='utf-8').read().splitlines()
    header = lines[0].split('\t')
    for n, line in enumerate(lines[1:], 2):
        cells = [c.strip() for c in line.split('\t')]
        if len(cells) != len(header):
            sys.exit(f'{name}:{n}: {len(cells)} cells, expected {len(header)}')
        yield n, {k: c or None for k, c in zip(header, cells)}


def lines(cell):
    return '\n'.join(p.strip() for p in cell.split('|')) if cell else None


def items(cell):
    return [p.strip() for p in cell.split(',')] if cell else []


def main(out_dir):
    zh = list(rows('zh.tsv'))
    en = list(rows('en.tsv'))
    digest = hashlib.sha256()
    for path in (os.path.join(src, 'zh.tsv'), os.path.join(src, 'en.tsv'), os.path.abspath(__file__)):
        digest.update(open(path, 'rb').read())
    version = digest.hexdigest()[:16]

    dest = os.path.join(out_dir, 'dictionaries')
    os.makedirs(dest, exist_ok=True)
    tmp = os.path.join(dest, 'dictionaries.db.tmp')
    if os.path.exists(tmp):
        os.remove(tmp)
    db = sqlite3.connect(tmp)
    db.executescript(schema)

    keys, variants = {}, []
    for entry_id, (n, r) in enumerate(zh, 1):
        spellings = {r['traditional'], r['simplified'] or r['traditional']}
        for key in spellings:
            if key in keys:
                sys.exit(f'zh.tsv:{n}: {key} is already a key at line {keys[key]}')
            keys[key] = n
        variants += [(v, entry_id, n) for v in items(r['variants'])]
        db.execute('INSERT INTO zh_entries VALUES (?, ?, ?, ?, ?, ?, ?, ?)',
                   (entry_id, r['traditional'], r['simplified'], r['pinyin'], r['short_english'],
                    lines(r['long_english']), r['variants'], int(r['frequency']) if r['frequency'] else None))
        db.executemany('INSERT INTO zh_keys VALUES (?, ?)', [(k, entry_id) for k in sorted(spellings)])
    for variant, entry_id, n in variants:
        if variant in keys:
            sys.exit(f'zh.tsv:{n}: variant {variant} is a key at line {keys[variant]}')
        db.execute('INSERT INTO zh_variants VALUES (?, ?)', (variant, entry_id))

    words = {r['word'].lower(): n for n, r in en}
    forms = {}
    for n, r in en:
        word = r['word'].lower()
        if words[word] != n:
            sys.exit(f'en.tsv:{n}: {word} is already a word at line {words[word]}')
        for form in map(str.lower, items(r['forms'])):
            if form in words or form in forms:
                sys.exit(f'en.tsv:{n}: form {form} is already a word or a form')
            forms[form] = word
        db.execute('INSERT INTO en_entries VALUES (?, ?, ?, ?, ?, ?, ?)',
                   (word, r['phonetic'], r['short_simplified'], r['short_traditional'],
                    lines(r['long_simplified']), lines(r['long_traditional']), r['forms']))
    db.executemany('INSERT INTO en_forms VALUES (?, ?)', forms.items())
    db.execute("INSERT INTO meta VALUES ('version', ?)", (version,))
    db.commit()
    db.close()
    os.replace(tmp, os.path.join(dest, 'dictionaries.db'))
    with open(os.path.join(dest, 'dictionaries-db.version.json'), 'w', encoding='utf-8') as f:
        f.write(json.dumps({'version': version}) + '\n')
    print(f'dictionaries.db {version}: {len(zh)} zh entries, {len(keys)} zh keys, {len(variants)} variants, '
          f'{len(en)} en entries, {len(forms)} en forms')


if __name__ == '__main__':
    if len(sys.argv) != 2:
        sys.exit('usage: python3 build/dictionaries.py OUT_DIR')
    main(sys.argv[1])
