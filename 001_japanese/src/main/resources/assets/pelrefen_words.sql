-- Source of pelrefen_words.db, the bundled word and grammar content.
-- Remake: rm -f pelrefen_words.db && sqlite3 pelrefen_words.db < pelrefen_words.sql
-- The first six tables keep the column order that AppDatabase.fixPrebuiltSchema copies by
-- position; the other content tables are copied by column name. words_fts is an FTS5 index
-- whose rowid is words.id. user_version stays 0, so Room takes the file as new and validates it.
PRAGMA user_version = 0;
BEGIN;

CREATE TABLE words (
    id INTEGER PRIMARY KEY, jlpt_level TEXT NOT NULL, kanji TEXT, kana TEXT NOT NULL,
    romaji TEXT NOT NULL, primary_meaning TEXT NOT NULL, part_of_speech TEXT NOT NULL,
    chinese_trap TEXT, memory_hook TEXT, audio_url TEXT, stroke_data TEXT,
    sort_order INTEGER NOT NULL DEFAULT 0, frequency INTEGER, jlpt_frequency INTEGER);
CREATE TABLE word_meanings (
    id INTEGER PRIMARY KEY, word_id INTEGER NOT NULL, meaning TEXT NOT NULL, meaning_ja TEXT,
    part_of_speech TEXT, sort_order INTEGER NOT NULL DEFAULT 0, is_primary INTEGER NOT NULL DEFAULT 0);
CREATE TABLE word_examples (
    id INTEGER PRIMARY KEY, word_id INTEGER NOT NULL, sentence_ja TEXT NOT NULL,
    sentence_kana TEXT NOT NULL, sentence_zh TEXT NOT NULL, audio_url TEXT,
    sort_order INTEGER NOT NULL DEFAULT 0);
CREATE TABLE word_packs (
    id INTEGER PRIMARY KEY, name TEXT NOT NULL, category TEXT NOT NULL, description TEXT,
    price_cny REAL, is_free INTEGER NOT NULL DEFAULT 1, word_count INTEGER NOT NULL DEFAULT 0,
    icon_emoji TEXT);
CREATE TABLE word_pack_items (pack_id INTEGER NOT NULL, word_id INTEGER NOT NULL, PRIMARY KEY(pack_id, word_id));
CREATE TABLE word_relations (
    word_id INTEGER NOT NULL, related_word_id INTEGER NOT NULL, relation_type TEXT NOT NULL,
    sort_order INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(word_id, related_word_id));
CREATE TABLE word_meta (
    word_id INTEGER PRIMARY KEY, frequency_rank INTEGER, frequency_source TEXT,
    verified_status TEXT NOT NULL DEFAULT 'unverified', verified_at TEXT, pitch_accent TEXT,
    same_as_chinese INTEGER NOT NULL DEFAULT 0);
CREATE TABLE word_usage_items (
    id INTEGER PRIMARY KEY, word_id INTEGER NOT NULL, is_correct INTEGER NOT NULL DEFAULT 0,
    sentence_ja TEXT NOT NULL, sentence_kana TEXT NOT NULL, sentence_zh TEXT NOT NULL DEFAULT '',
    error_kind TEXT, explanation TEXT, fix TEXT, sort_order INTEGER NOT NULL DEFAULT 0);

-- words: id, level, kanji, kana, romaji, meaning, part of speech, Chinese trap, memory hook,
-- sort order within the level, corpus frequency rank, rank within the level.
INSERT INTO words (id, jlpt_level, kanji, kana, romaji, primary_meaning, part_of_speech, chinese_trap, memory_hook, sort_order, frequency, jlpt_frequency) VALUES
 (1,'N5','食べる','たべる','taberu','吃','他動2',NULL,'「食」就是吃饭的食',1,210,1),
 (2,'N5','飲む','のむ','nomu','喝','他動1',NULL,'「飲」左边是食字旁，和吃喝有关',2,380,2),
 (3,'N5','見る','みる','miru','看','他動2',NULL,NULL,3,60,3),
 (4,'N5','行く','いく','iku','去','自動1',NULL,NULL,4,40,4),
 (5,'N5','来る','くる','kuru','来','自動3',NULL,'不规则动词，ない形是「こない」',5,70,5),
 (6,'N5',NULL,'する','suru','做','他動3',NULL,'不规则动词，可接名词构成「勉強する」等',6,10,6),
 (7,'N5','書く','かく','kaku','写','他動1',NULL,NULL,7,300,7),
 (8,'N5','読む','よむ','yomu','读；阅读','他動1',NULL,NULL,8,420,8),
 (9,'N5','話す','はなす','hanasu','说；讲','他動1',NULL,NULL,9,350,9),
 (10,'N5','聞く','きく','kiku','听；问','他動1',NULL,'既是「听」也是「问」',10,260,10),
 (11,'N5','買う','かう','kau','买','他動1',NULL,NULL,11,400,11),
 (12,'N5','学校','がっこう','gakkou','学校','名',NULL,'「学」读作がっ，促音化',12,520,12),
 (13,'N5','先生','せんせい','sensei','老师','名','中文「先生」是对男性的称呼，日语「先生」指老师、医生等',NULL,13,450,13),
 (14,'N5','学生','がくせい','gakusei','学生（多指大学生）','名',NULL,NULL,14,610,14),
 (15,'N5','水','みず','mizu','水；凉水','名',NULL,'热水另说「お湯」',15,700,15),
 (16,'N5','本','ほん','hon','书','名','中文「本」多作量词或「本子」，日语「本」是书',NULL,16,330,16),
 (17,'N5','車','くるま','kuruma','汽车；车','名',NULL,NULL,17,560,17),
 (18,'N5','駅','えき','eki','车站','名',NULL,NULL,18,800,18),
 (19,'N5','電車','でんしゃ','densha','电车；电气列车','名',NULL,NULL,19,900,19),
 (20,'N5','天気','てんき','tenki','天气','名',NULL,NULL,20,950,20),
 (21,'N5','大きい','おおきい','ookii','大的','イ形',NULL,NULL,21,480,21),
 (22,'N5','小さい','ちいさい','chiisai','小的','イ形',NULL,NULL,22,650,22),
 (23,'N5','高い','たかい','takai','高的；贵的','イ形',NULL,'既指「高」也指「贵」',23,500,23),
 (24,'N5','安い','やすい','yasui','便宜的','イ形','中文「安」是安全、安静，日语「安い」是便宜',NULL,24,1100,24),
 (25,'N5','新しい','あたらしい','atarashii','新的','イ形',NULL,NULL,25,430,25),
 (26,'N5','静か','しずか','shizuka','安静的','形動',NULL,NULL,26,1500,26),
 (27,'N5','好き','すき','suki','喜欢','形動',NULL,'对象用「が」：「猫が好きです」',27,620,27),
 (28,'N5','今日','きょう','kyou','今天','名',NULL,'熟字训，整词读作きょう',28,230,28),
 (29,'N5','明日','あした','ashita','明天','名',NULL,'熟字训，整词读作あした',29,680,29),
 (30,'N5','時間','じかん','jikan','时间；小时','名',NULL,NULL,30,190,30),
 (31,'N5','友達','ともだち','tomodachi','朋友','名',NULL,NULL,31,720,31),
 (32,'N5','起きる','おきる','okiru','起床；发生','自動2',NULL,NULL,32,640,32),
 (33,'N5','寝る','ねる','neru','睡觉','自動2',NULL,NULL,33,1200,33),
 (34,'N5','開ける','あける','akeru','打开（他动）','他動2',NULL,'「を」开门：ドアを開ける',34,1300,34),
 (35,'N5','開く','あく','aku','开；打开（自动）','自動1',NULL,'「が」门开了：ドアが開く',35,1250,35),
 (36,'N5','閉める','しめる','shimeru','关上（他动）','他動2',NULL,NULL,36,1800,36),
 (37,'N5','閉まる','しまる','shimaru','关着；关闭（自动）','自動1',NULL,NULL,37,1900,37),
 (38,'N5','勉強','べんきょう','benkyou','学习','名・他動3','中文「勉强」是不情愿、凑合，日语「勉強」是学习',NULL,38,540,38),
 (39,'N5','手紙','てがみ','tegami','信；书信','名','中文「手纸」是厕纸，日语「手紙」是书信',NULL,39,1600,39),
 (40,'N5','大丈夫','だいじょうぶ','daijoubu','没关系；不要紧','形動','中文「大丈夫」指男子汉，日语是「没问题」',NULL,40,880,40),
 (41,'N5','上手','じょうず','jouzu','擅长；高明','形動',NULL,'夸别人用，说自己用「得意」',41,1400,41),
 (42,'N5','暑い','あつい','atsui','（天气）热','イ形',NULL,'天气热用「暑い」，东西烫用「熱い」',42,1700,42),
 (43,'N5','寒い','さむい','samui','（天气）冷','イ形',NULL,NULL,43,1750,43),
 (44,'N5',NULL,'いい','ii','好；可以','イ形',NULL,'活用时变为「よい」：よかった',44,50,44),
 (45,'N4','始める','はじめる','hajimeru','开始（他动）','他動2',NULL,NULL,1,760,1),
 (46,'N4','始まる','はじまる','hajimaru','开始（自动）','自動1',NULL,NULL,2,740,2),
 (47,'N4','届ける','とどける','todokeru','送到；递交','他動2',NULL,NULL,3,2100,3),
 (48,'N4','留守','るす','rusu','不在家','名','中文「留守」是留下看守，日语「留守」是不在家',NULL,4,3900,4),
 (49,'N4','丈夫','じょうぶ','joubu','结实；健壮','形動','中文「丈夫」是老公，日语「丈夫」是结实',NULL,5,3100,5),
 (50,'N4','試験','しけん','shiken','考试','名','中文「试验」是实验，日语「試験」是考试',NULL,6,1350,6),
 (51,'N4','経験','けいけん','keiken','经验；经历','名・他動3',NULL,NULL,7,990,7),
 (52,'N4','急ぐ','いそぐ','isogu','赶快；急忙','自動1',NULL,NULL,8,2600,8),
 (53,'N4','招待','しょうたい','shoutai','邀请','名・他動3','中文「招待」是款待，日语「招待」是邀请',NULL,9,3300,9),
 (54,'N4','運転','うんてん','unten','驾驶','名・他動3','中文「运转」指机器运行，日语「運転」多指开车',NULL,10,1650,10),
 (55,'N4','準備','じゅんび','junbi','准备','名・他動3',NULL,NULL,11,1050,11),
 (56,'N4','暖かい','あたたかい','atatakai','暖和的','イ形',NULL,'东西温热写作「温かい」',12,2900,12),
 (57,'N3','汽車','きしゃ','kisha','（蒸汽）火车','名','中文「汽车」是轿车，日语「汽車」是蒸汽火车',NULL,1,6400,1),
 (58,'N3','得意','とくい','tokui','擅长；拿手','形動','中文「得意」是得意洋洋，日语「得意」是擅长',NULL,2,2700,2),
 (59,'N3','娘','むすめ','musume','女儿','名','中文「娘」是母亲，日语「娘」是女儿',NULL,3,1900,3),
 (60,'N3','迷惑','めいわく','meiwaku','麻烦；打扰','名・形動','中文「迷惑」是困惑，日语「迷惑」是添麻烦',NULL,4,2300,4),
 (61,'N3','表す','あらわす','arawasu','表示；表现','他動1',NULL,NULL,5,1450,5),
 (62,'N3','増える','ふえる','fueru','增加（自动）','自動2',NULL,NULL,6,1150,6),
 (63,'N3','増やす','ふやす','fuyasu','增加（他动）','他動1',NULL,NULL,7,2400,7),
 (64,'N3','減る','へる','heru','减少','自動1',NULL,NULL,8,1550,8),
 (65,'N3','確認','かくにん','kakunin','确认','名・他動3',NULL,NULL,9,820,9),
 (66,'N3','油断','ゆだん','yudan','大意；疏忽','名・自動3',NULL,'「油断大敵」：大意是大敌',10,5200,10),
 (67,'N2','把握','はあく','haaku','掌握；理解','名・他動3',NULL,NULL,1,2500,1),
 (68,'N2','普及','ふきゅう','fukyuu','普及','名・自動3',NULL,NULL,2,2200,2),
 (69,'N2','遠慮','えんりょ','enryo','客气；谢绝','名・自動3','中文「远虑」是长远考虑，日语「遠慮」是客气、推辞',NULL,3,3000,3),
 (70,'N2','工夫','くふう','kufuu','设法；动脑筋','名・他動3','中文「工夫」是时间、功夫，日语「工夫」是想办法',NULL,4,2800,4),
 (71,'N2','柔らかい','やわらかい','yawarakai','柔软的','イ形',NULL,NULL,5,3600,5),
 (72,'N2','怪我','けが','kega','受伤；伤','名・自動3',NULL,'当て字，整词读作けが',6,2000,6),
 (73,'N2','応じる','おうじる','oujiru','响应；按照','自動2',NULL,NULL,7,1700,7),
 (74,'N2','真剣','しんけん','shinken','认真；严肃','形動','中文「真剑」是真刀，日语「真剣」是认真',NULL,8,3800,8),
 (75,'N1','覆す','くつがえす','kutsugaesu','推翻；颠覆','他動1',NULL,NULL,1,9800,1),
 (76,'N1','潔い','いさぎよい','isagiyoi','果断；干脆','イ形',NULL,NULL,2,12000,2),
 (77,'N1','懸念','けねん','kenen','担心；忧虑','名・他動3',NULL,NULL,3,4200,3),
 (78,'N1','妥協','だきょう','dakyou','妥协','名・自動3',NULL,NULL,4,5600,4),
 (79,'N1','著しい','いちじるしい','ichijirushii','显著的','イ形',NULL,NULL,5,4800,5),
 (80,'N1','免れる','まぬかれる','manukareru','免于；避免','他動2',NULL,'也读作まぬがれる',6,8700,6);

-- One primary meaning per word (the same text as words.primary_meaning), plus second senses.
INSERT INTO word_meanings (word_id, meaning, meaning_ja, part_of_speech, sort_order, is_primary)
SELECT id, primary_meaning, NULL, part_of_speech, 0, 1 FROM words ORDER BY id;
INSERT INTO word_meanings (word_id, meaning, meaning_ja, part_of_speech, sort_order, is_primary) VALUES
 (1,'生活；过日子','生活する','他動2',1,0),
 (10,'打听；询问','尋ねる','他動1',1,0),
 (23,'贵的','値段が高い','イ形',1,0),
 (30,'小时','〜時間','名',1,0),
 (32,'发生','事件が起きる','自動2',1,0),
 (69,'谢绝；避讳','辞退する','名・他動3',1,0),
 (73,'应对；适应','対応する','自動2',1,0);

INSERT INTO word_examples (word_id, sentence_ja, sentence_kana, sentence_zh, sort_order) VALUES
 (1,'朝ごはんを食べます。','あさごはんをたべます。','吃早饭。',0),
 (1,'一緒に昼ごはんを食べませんか。','いっしょにひるごはんをたべませんか。','一起吃午饭吗？',1),
 (2,'毎朝コーヒーを飲みます。','まいあさコーヒーをのみます。','每天早上喝咖啡。',0),
 (3,'昨日、映画を見ました。','きのう、えいがをみました。','昨天看了电影。',0),
 (4,'明日、学校へ行きます。','あした、がっこうへいきます。','明天去学校。',0),
 (5,'友達が家に来ます。','ともだちがいえにきます。','朋友来家里。',0),
 (6,'週末はテニスをします。','しゅうまつはテニスをします。','周末打网球。',0),
 (7,'名前をここに書いてください。','なまえをここにかいてください。','请在这里写名字。',0),
 (8,'毎晩、本を読みます。','まいばん、ほんをよみます。','每晚读书。',0),
 (9,'日本語で話してください。','にほんごではなしてください。','请用日语说。',0),
 (10,'音楽を聞くのが好きです。','おんがくをきくのがすきです。','喜欢听音乐。',0),
 (10,'駅までの道を聞きました。','えきまでのみちをききました。','问了去车站的路。',1),
 (11,'スーパーで野菜を買いました。','スーパーでやさいをかいました。','在超市买了蔬菜。',0),
 (12,'学校は八時に始まります。','がっこうははちじにはじまります。','学校八点开始上课。',0),
 (13,'田中先生は数学の先生です。','たなかせんせいはすうがくのせんせいです。','田中老师是数学老师。',0),
 (14,'兄は大学の学生です。','あにはだいがくのがくせいです。','哥哥是大学生。',0),
 (15,'水を一杯ください。','みずをいっぱいください。','请给我一杯水。',0),
 (16,'この本はとても面白いです。','このほんはとてもおもしろいです。','这本书很有意思。',0),
 (17,'車で会社へ行きます。','くるまでかいしゃへいきます。','开车去公司。',0),
 (18,'駅の前で待っています。','えきのまえでまっています。','在车站前面等着。',0),
 (19,'電車が遅れています。','でんしゃがおくれています。','电车晚点了。',0),
 (20,'今日はいい天気ですね。','きょうはいいてんきですね。','今天天气真好啊。',0),
 (21,'大きい犬がいます。','おおきいいぬがいます。','有一只大狗。',0),
 (22,'小さい部屋に住んでいます。','ちいさいへやにすんでいます。','住在小房间里。',0),
 (23,'このかばんは高いです。','このかばんはたかいです。','这个包很贵。',0),
 (24,'この店の野菜は安いです。','このみせのやさいはやすいです。','这家店的蔬菜很便宜。',0),
 (25,'新しい靴を買いました。','あたらしいくつをかいました。','买了新鞋。',0),
 (26,'図書館はとても静かです。','としょかんはとてもしずかです。','图书馆非常安静。',0),
 (27,'私は猫が好きです。','わたしはねこがすきです。','我喜欢猫。',0),
 (28,'今日は月曜日です。','きょうはげつようびです。','今天是星期一。',0),
 (29,'明日は雨が降るでしょう。','あしたはあめがふるでしょう。','明天大概会下雨。',0),
 (30,'時間がありません。','じかんがありません。','没有时间。',0),
 (31,'友達と公園で遊びました。','ともだちとこうえんであそびました。','和朋友在公园玩了。',0),
 (32,'毎朝六時に起きます。','まいあさろくじにおきます。','每天早上六点起床。',0),
 (33,'昨日は早く寝ました。','きのうははやくねました。','昨天睡得很早。',0),
 (34,'窓を開けてもいいですか。','まどをあけてもいいですか。','可以开窗吗？',0),
 (35,'ドアが開きました。','ドアがあきました。','门开了。',0),
 (36,'寒いので、窓を閉めてください。','さむいので、まどをしめてください。','很冷，请关上窗户。',0),
 (37,'銀行はもう閉まっています。','ぎんこうはもうしまっています。','银行已经关门了。',0),
 (38,'図書館で日本語を勉強します。','としょかんでにほんごをべんきょうします。','在图书馆学习日语。',0),
 (39,'母に手紙を書きました。','ははにてがみをかきました。','给妈妈写了信。',0),
 (40,'大丈夫ですか。','だいじょうぶですか。','你没事吧？',0),
 (41,'山田さんは歌が上手です。','やまださんはうたがじょうずです。','山田唱歌唱得很好。',0),
 (42,'今年の夏はとても暑いです。','ことしのなつはとてもあついです。','今年夏天非常热。',0),
 (43,'北海道の冬は寒いです。','ほっかいどうのふゆはさむいです。','北海道的冬天很冷。',0),
 (44,'この辞書はとてもいいです。','このじしょはとてもいいです。','这本词典非常好。',0),
 (45,'九時に会議を始めます。','くじにかいぎをはじめます。','九点开始开会。',0),
 (46,'授業は九時に始まります。','じゅぎょうはくじにはじまります。','课九点开始。',0),
 (47,'荷物を届けに来ました。','にもつをとどけにきました。','我来送包裹。',0),
 (48,'昨日の夜は留守でした。','きのうのよるはるすでした。','昨晚不在家。',0),
 (49,'このかばんは丈夫です。','このかばんはじょうぶです。','这个包很结实。',0),
 (50,'来週、漢字の試験があります。','らいしゅう、かんじのしけんがあります。','下周有汉字考试。',0),
 (51,'海外で働いた経験があります。','かいがいではたらいたけいけんがあります。','有在国外工作的经验。',0),
 (52,'急がないと遅れますよ。','いそがないとおくれますよ。','不快点的话会迟到的。',0),
 (53,'友達を誕生日のパーティーに招待しました。','ともだちをたんじょうびのパーティーにしょうたいしました。','邀请了朋友来参加生日派对。',0),
 (54,'父は毎日車を運転します。','ちちはまいにちくるまをうんてんします。','父亲每天开车。',0),
 (55,'旅行の準備をしています。','りょこうのじゅんびをしています。','正在做旅行的准备。',0),
 (56,'今日は暖かいですね。','きょうはあたたかいですね。','今天真暖和啊。',0),
 (57,'昔はこの町にも汽車が走っていました。','むかしはこのまちにもきしゃがはしっていました。','以前这个小镇也通过蒸汽火车。',0),
 (58,'私は料理が得意です。','わたしはりょうりがとくいです。','我擅长做菜。',0),
 (59,'娘は今年小学生になりました。','むすめはことししょうがくせいになりました。','女儿今年上小学了。',0),
 (60,'ご迷惑をおかけしました。','ごめいわくをおかけしました。','给您添麻烦了。',0),
 (61,'この記号は何を表していますか。','このきごうはなにをあらわしていますか。','这个符号表示什么？',0),
 (62,'外国人の観光客が増えました。','がいこくじんのかんこうきゃくがふえました。','外国游客增加了。',0),
 (63,'野菜を食べる量を増やしましょう。','やさいをたべるりょうをふやしましょう。','多吃些蔬菜吧。',0),
 (64,'体重が三キロ減りました。','たいじゅうがさんキロへりました。','体重减了三公斤。',0),
 (65,'予約の時間を確認します。','よやくのじかんをかくにんします。','确认预约的时间。',0),
 (66,'油断するとすぐに失敗します。','ゆだんするとすぐにしっぱいします。','一大意马上就会失败。',0),
 (67,'まず状況を把握することが大切です。','まずじょうきょうをはあくすることがたいせつです。','首先掌握情况很重要。',0),
 (68,'スマートフォンが広く普及した。','スマートフォンがひろくふきゅうした。','智能手机广泛普及了。',0),
 (69,'遠慮しないで食べてください。','えんりょしないでたべてください。','别客气，请吃吧。',0),
 (70,'説明の仕方を工夫しました。','せつめいのしかたをくふうしました。','在讲解方式上下了功夫。',0),
 (71,'このパンはとても柔らかい。','このパンはとてもやわらかい。','这个面包非常软。',0),
 (72,'サッカーをしていて怪我をした。','サッカーをしていてけがをした。','踢足球时受伤了。',0),
 (73,'お客様の要望に応じて対応します。','おきゃくさまのようぼうにおうじてたいおうします。','根据客人的要求来处理。',0),
 (74,'彼は真剣な顔で話を聞いていた。','かれはしんけんなかおではなしをきいていた。','他一脸认真地听着。',0),
 (75,'新しい証拠が定説を覆した。','あたらしいしょうこがていせつをくつがえした。','新证据推翻了定论。',0),
 (76,'彼は潔く負けを認めた。','かれはいさぎよくまけをみとめた。','他干脆地认输了。',0),
 (77,'景気の悪化が懸念されている。','けいきのあっかがけねんされている。','人们担心经济会恶化。',0),
 (78,'双方が妥協して合意に達した。','そうほうがだきょうしてごういにたっした。','双方妥协后达成了一致。',0),
 (79,'この町は人口の減少が著しい。','このまちはじんこうのげんしょうがいちじるしい。','这个小镇人口减少得很明显。',0),
 (80,'彼は運よく事故の被害を免れた。','かれはうんよくじこのひがいをまぬかれた。','他幸运地免受了事故的伤害。',0);

-- Relations are stored in both directions; relationPairs keeps the row with word_id < related_word_id.
INSERT INTO word_relations (word_id, related_word_id, relation_type, sort_order) VALUES
 (34,35,'pair',0),(35,34,'pair',0),
 (36,37,'pair',0),(37,36,'pair',0),
 (45,46,'pair',0),(46,45,'pair',0),
 (62,63,'pair',0),(63,62,'pair',0),
 (62,64,'antonym',1),(64,62,'antonym',1),
 (21,22,'antonym',0),(22,21,'antonym',0),
 (23,24,'antonym',0),(24,23,'antonym',0),
 (42,43,'antonym',0),(43,42,'antonym',0),
 (32,33,'antonym',0),(33,32,'antonym',0),
 (34,36,'antonym',1),(36,34,'antonym',1),
 (13,14,'related',0),(14,13,'related',0),
 (41,58,'synonym',0),(58,41,'synonym',0),
 (40,49,'related',0),(49,40,'related',0);

-- Usage items: right and wrong sentences for words that Chinese speakers tend to misuse.
-- error_kind: transfer (carried over from Chinese), collocation, synonym.
INSERT INTO word_usage_items (word_id, is_correct, sentence_ja, sentence_kana, sentence_zh, error_kind, explanation, fix, sort_order) VALUES
 (39,1,'国の両親に手紙を送りました。','くにのりょうしんにてがみをおくりました。','给老家的父母寄了信。',NULL,NULL,NULL,0),
 (39,0,'トイレに手紙がありません。','トイレにてがみがありません。','（想说：厕所里没有手纸）','transfer','「手紙」是书信，厕纸是「トイレットペーパー」。','トイレにトイレットペーパーがありません。',1),
 (40,1,'少し休めば大丈夫です。','すこしやすめばだいじょうぶです。','稍微休息一下就没事了。',NULL,NULL,NULL,0),
 (40,0,'彼は本当の大丈夫だ。','かれはほんとうのだいじょうぶだ。','（想说：他是真正的男子汉）','transfer','「大丈夫」在日语里是「没问题」，男子汉说「立派な男」。','彼は本当に立派な男だ。',1),
 (49,1,'この机はとても丈夫です。','このつくえはとてもじょうぶです。','这张桌子非常结实。',NULL,NULL,NULL,0),
 (49,0,'私の丈夫は会社員です。','わたしのじょうぶはかいしゃいんです。','（想说：我丈夫是公司职员）','transfer','「丈夫」是结实，丈夫要说「夫」或「主人」。','私の夫は会社員です。',1),
 (58,1,'姉は英語が得意です。','あねはえいごがとくいです。','姐姐擅长英语。',NULL,NULL,NULL,0),
 (58,0,'試験に受かって、彼はとても得意だった。','しけんにうかって、かれはとてもとくいだった。','（想说：他考上了很得意）','transfer','「得意」主要是擅长；得意洋洋说「得意げ」或「得意になる」。','試験に受かって、彼は得意げだった。',1),
 (38,1,'毎日二時間勉強します。','まいにちにじかんべんきょうします。','每天学习两个小时。',NULL,NULL,NULL,0),
 (38,0,'疲れているなら、勉強しないでください。','つかれているなら、べんきょうしないでください。','（想说：累了就别勉强）','transfer','「勉強」是学习，勉强说「無理をする」。','疲れているなら、無理をしないでください。',1),
 (60,1,'夜遅く電話するのは迷惑です。','よるおそくでんわするのはめいわくです。','深夜打电话会打扰别人。',NULL,NULL,NULL,0),
 (60,0,'この問題はよく分からなくて迷惑しています。','このもんだいはよくわからなくてめいわくしています。','（想说：这个问题搞不懂，很困惑）','transfer','「迷惑」是添麻烦，困惑说「困っている」「戸惑う」。','この問題はよく分からなくて困っています。',1),
 (23,1,'東京の家賃は高いです。','とうきょうのやちんはたかいです。','东京的房租很贵。',NULL,NULL,NULL,0),
 (23,0,'熱が高くて、体が暑いです。','ねつがたかくて、からだがあついです。','（想说：发烧，身体很烫）','synonym','「暑い」只用于天气，身体发烫说「熱い」。','熱が高くて、体が熱いです。',1),
 (2,1,'薬を飲みました。','くすりをのみました。','吃了药。',NULL,NULL,NULL,0),
 (2,0,'薬を食べました。','くすりをたべました。','（想说：吃了药）','collocation','吃药在日语里说「薬を飲む」。','薬を飲みました。',1);

INSERT INTO word_packs (id, name, category, description, price_cny, is_free, word_count, icon_emoji) VALUES
 (1,'N5 核心动词','jlpt','N5 最常用的动词，含自他动词对',NULL,1,0,'🏃'),
 (2,'中日同形异义词','trap','字形和中文一样、意思却不同的词',NULL,1,0,'⚠️'),
 (3,'出行与交通','scene','车站、电车、开车等出行相关词汇',NULL,1,0,'🚃');
INSERT INTO word_pack_items (pack_id, word_id) VALUES
 (1,1),(1,2),(1,3),(1,4),(1,5),(1,6),(1,7),(1,8),(1,9),(1,10),(1,11),(1,32),(1,33),(1,34),(1,35),(1,36),(1,37),
 (2,13),(2,16),(2,24),(2,38),(2,39),(2,40),(2,48),(2,49),(2,50),(2,53),(2,54),(2,57),(2,58),(2,59),(2,60),(2,69),(2,70),(2,74),
 (3,4),(3,17),(3,18),(3,19),(3,52),(3,54),(3,57);
UPDATE word_packs SET word_count = (SELECT COUNT(*) FROM word_pack_items i WHERE i.pack_id = word_packs.id);

-- word_meta: frequency rank, accent nucleus (0 = heiban), same-as-Chinese flag.
INSERT INTO word_meta (word_id, frequency_rank, frequency_source, verified_status, verified_at, pitch_accent, same_as_chinese)
SELECT id, frequency, 'bundled', 'verified', '2026-01-01', NULL, 0 FROM words;
UPDATE word_meta SET pitch_accent = CASE word_id
  WHEN 1 THEN '2' WHEN 2 THEN '1' WHEN 3 THEN '1' WHEN 4 THEN '0' WHEN 5 THEN '1' WHEN 6 THEN '0'
  WHEN 7 THEN '1' WHEN 8 THEN '1' WHEN 9 THEN '2' WHEN 10 THEN '0' WHEN 11 THEN '0' WHEN 12 THEN '0'
  WHEN 13 THEN '3' WHEN 14 THEN '0' WHEN 15 THEN '0' WHEN 16 THEN '1' WHEN 17 THEN '0' WHEN 18 THEN '1'
  WHEN 19 THEN '0' WHEN 20 THEN '1' WHEN 21 THEN '3' WHEN 22 THEN '3' WHEN 23 THEN '2' WHEN 24 THEN '2'
  WHEN 25 THEN '4' WHEN 26 THEN '1' WHEN 27 THEN '2' WHEN 28 THEN '1' WHEN 29 THEN '3' WHEN 30 THEN '0'
  WHEN 31 THEN '0' WHEN 32 THEN '2' WHEN 33 THEN '0' WHEN 34 THEN '0' WHEN 35 THEN '0' WHEN 36 THEN '2'
  WHEN 37 THEN '2' WHEN 38 THEN '0' WHEN 39 THEN '0' WHEN 40 THEN '3' WHEN 41 THEN '3' WHEN 42 THEN '2'
  WHEN 43 THEN '2' WHEN 44 THEN '1' ELSE NULL END;
UPDATE word_meta SET same_as_chinese = 1 WHERE word_id IN (12,14,30,51,55,65,67,68,78);

-- Full-text index over the written forms and the meaning; rowid is words.id.
CREATE VIRTUAL TABLE words_fts USING fts5(kanji, kana, romaji, primary_meaning);
INSERT INTO words_fts (rowid, kanji, kana, romaji, primary_meaning)
SELECT id, COALESCE(kanji, ''), kana, romaji, primary_meaning FROM words;

-- Grammar content: points, examples, confusion partners, clusters of related points with one
-- lesson per point, distinctions inside a cluster, minimal pairs and concept questions.
CREATE TABLE grammar_points (
    id INTEGER PRIMARY KEY, grammar_code TEXT, jlpt_level INTEGER NOT NULL DEFAULT 5,
    name_ja TEXT NOT NULL, name_cn TEXT NOT NULL DEFAULT '', grammar_type TEXT,
    connection_pattern TEXT, short_explanation TEXT NOT NULL DEFAULT '',
    detailed_explanation TEXT, usage_notes TEXT, common_mistakes TEXT,
    sort_order INTEGER NOT NULL DEFAULT 0);
CREATE TABLE grammar_examples (
    id INTEGER PRIMARY KEY, grammar_id INTEGER NOT NULL, seq INTEGER NOT NULL DEFAULT 0,
    sentence_ja TEXT NOT NULL, sentence_reading TEXT, sentence_cn TEXT NOT NULL DEFAULT '',
    highlight_start INTEGER, highlight_end INTEGER, is_core INTEGER NOT NULL DEFAULT 0, audio_file TEXT);
CREATE TABLE grammar_confusions (grammar_id INTEGER NOT NULL, related_id INTEGER NOT NULL, rank INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(grammar_id, related_id));
CREATE TABLE grammar_meta (key TEXT PRIMARY KEY, value TEXT NOT NULL);
CREATE TABLE grammar_clusters (
    id INTEGER PRIMARY KEY, jlpt_level INTEGER NOT NULL, function_code TEXT NOT NULL,
    function_name TEXT NOT NULL, name TEXT NOT NULL, common TEXT, sort_order INTEGER NOT NULL DEFAULT 0);
CREATE TABLE grammar_lessons (
    grammar_id INTEGER PRIMARY KEY, cluster_id INTEGER NOT NULL, cluster_order INTEGER NOT NULL DEFAULT 0,
    lesson_order INTEGER NOT NULL DEFAULT 0, nuance TEXT, constraint_subject TEXT,
    constraint_predicate TEXT, register TEXT, collocation TEXT, only_feature TEXT);
CREATE TABLE grammar_distinctions (
    cluster_id INTEGER NOT NULL, a_id INTEGER NOT NULL, b_id INTEGER NOT NULL,
    difference TEXT NOT NULL, dimension TEXT, PRIMARY KEY(a_id, b_id));
CREATE TABLE grammar_minimal_pairs (
    id INTEGER PRIMARY KEY, cluster_id INTEGER NOT NULL, seq INTEGER NOT NULL DEFAULT 0,
    sentence TEXT NOT NULL, sentence_cn TEXT NOT NULL DEFAULT '', fits TEXT NOT NULL,
    not_fits TEXT NOT NULL, why TEXT NOT NULL DEFAULT '');
CREATE TABLE grammar_concept_questions (
    id INTEGER PRIMARY KEY, grammar_id INTEGER NOT NULL, seq INTEGER NOT NULL DEFAULT 0,
    kind TEXT NOT NULL DEFAULT '', question TEXT NOT NULL, options TEXT NOT NULL,
    answer INTEGER NOT NULL, why TEXT NOT NULL DEFAULT '');

INSERT INTO grammar_points (id, grammar_code, jlpt_level, name_ja, name_cn, grammar_type, connection_pattern, short_explanation, detailed_explanation, usage_notes, common_mistakes, sort_order) VALUES
 (1,'N5-001',5,'〜たい','想要……','愿望','動詞ます形＋たい','表示说话人自己想做某事','「たい」按イ形容词活用：食べたい／食べたくない／食べたかった。对象可用「を」或「が」。','询问对方愿望时直接用「〜たいですか」显得唐突，常改说「〜ませんか」。','第三人称的愿望不能直接用「たい」，要说「〜たがっている」。',1),
 (2,'N5-002',5,'〜てください','请……','请求','動詞て形＋ください','礼貌地请对方做某事','用于指示、请求。否定说「〜ないでください」。','对上级请求时更客气的说法是「〜ていただけませんか」。','「ください」前必须是て形，不能说「食べるください」。',2),
 (3,'N5-003',5,'〜ている','正在……；……着','体','動詞て形＋いる','表示动作正在进行或结果状态持续','动作动词＋ている表示进行：食べている；瞬间动词＋ている表示结果状态：結婚している。','口语中常说成「〜てる」。','「知る」的现在状态说「知っている」，否定却说「知らない」。',3),
 (4,'N5-004',5,'〜てもいい','可以……','许可','動詞て形＋もいい','表示许可，或征求对方许可','疑问形「〜てもいいですか」用于征求许可。','更客气的说法是「〜てもよろしいですか」。','回答「不可以」时常用「〜てはいけません」或委婉的「ちょっと……」。',4),
 (5,'N5-005',5,'〜てはいけない','不可以……','禁止','動詞て形＋はいけない','表示禁止','多用于规则、长辈对晚辈。口语说成「〜ちゃいけない」。','对上级直接说「〜てはいけません」很失礼。','「〜てはいけない」与「〜なくてもいい」意思不同，别混用。',5),
 (6,'N4-001',4,'〜たことがある','曾经……过','经验','動詞た形＋ことがある','表示过去的经历','强调有没有某种经验，不用于昨天、上周这类近期具体事件。','否定「〜たことがない」表示从来没有。','「昨日、寿司を食べたことがある」不自然，应说「昨日、寿司を食べた」。',6),
 (7,'N4-002',4,'〜なければならない','必须……','义务','動詞ない形（去い）＋ければならない','表示义务、必要','口语中常说「〜なきゃ」「〜なくちゃ」。','「〜なければいけない」意思相近，更偏个人判断。','别漏掉「ければ」：「行かないならない」是错的。',7),
 (8,'N4-003',4,'〜ほうがいい','最好……','建议','動詞た形／ない形＋ほうがいい','表示建议、劝告','肯定建议多用た形：早く寝たほうがいい；否定用ない形：行かないほうがいい。','对上级直接说显得强硬，可加「〜と思います」。','肯定建议用辞书形也可，但た形更常见、语气更强。',8),
 (9,'N3-001',3,'〜ようにする','尽量……','努力','動詞辞書形／ない形＋ようにする','表示为养成习惯或达到目标而努力','「〜ようにしている」表示一直在坚持的习惯。','和「〜ことにする」不同，「ようにする」强调努力的方向。','「毎日運動するようにします」是努力做到，不是一次性的决定。',9),
 (10,'N3-002',3,'〜ことにする','决定……','决定','動詞辞書形／ない形＋ことにする','表示说话人自己做出的决定','「〜ことにしている」表示按自己的决定形成的习惯。','别人或组织的决定用「〜ことになる」。','自己决定用「ことにする」，不用「ことになる」。',10),
 (11,'N2-001',2,'〜わけにはいかない','不能……','不可能','動詞辞書形＋わけにはいかない','表示出于道理、情理不能那样做','不是能力上做不到，而是社会常识、责任上不能。','「〜ないわけにはいかない」表示不得不做。','能力上做不到要用「〜ことができない」。',11),
 (12,'N1-001',1,'〜を余儀なくされる','不得不……','被迫','名詞＋を余儀なくされる','表示因外部情况被迫做某事','书面语，多用于新闻、报告。主动说法「〜を余儀なくする」表示迫使。','主语常是人或组织，原因用「〜により」「〜のため」。','只接名词：「中止を余儀なくされた」，不能接动词原形。',12);

-- Examples: mark is the part of sentence_ja that the cloze blanks out; offsets are taken from it.
CREATE TEMP TABLE _ge (id INTEGER, grammar_id INTEGER, seq INTEGER, sentence_ja TEXT, sentence_reading TEXT, sentence_cn TEXT, mark TEXT, is_core INTEGER);
INSERT INTO _ge VALUES
 (1,1,1,'夏休みに日本へ行きたいです。','なつやすみににほんへいきたいです。','暑假想去日本。','たい',1),
 (2,1,2,'温かいお茶が飲みたいです。','あたたかいおちゃがのみたいです。','想喝热茶。','たい',1),
 (3,1,3,'今日は何も食べたくないです。','きょうはなにもたべたくないです。','今天什么都不想吃。','たくない',0),
 (4,2,1,'ここに名前を書いてください。','ここになまえをかいてください。','请在这里写名字。','てください',1),
 (5,2,2,'もう少しゆっくり話してください。','もうすこしゆっくりはなしてください。','请说慢一点。','てください',1),
 (6,2,3,'ここで写真を撮らないでください。','ここでしゃしんをとらないでください。','请不要在这里拍照。','ないでください',0),
 (7,3,1,'弟は部屋で音楽を聞いています。','おとうとはへやでおんがくをきいています。','弟弟在房间里听音乐。','ています',1),
 (8,3,2,'姉はもう結婚しています。','あねはもうけっこんしています。','姐姐已经结婚了。','ています',1),
 (9,3,3,'外で雨が降っています。','そとであめがふっています。','外面正在下雨。','ています',0),
 (10,4,1,'この部屋を使ってもいいですか。','このへやをつかってもいいですか。','可以用这个房间吗？','てもいい',1),
 (11,4,2,'疲れたら休んでもいいですよ。','つかれたらやすんでもいいですよ。','累了的话可以休息哦。','でもいい',1),
 (12,5,1,'ここでたばこを吸ってはいけません。','ここでたばこをすってはいけません。','这里不可以吸烟。','てはいけません',1),
 (13,5,2,'授業中に寝てはいけません。','じゅぎょうちゅうにねてはいけません。','上课时不可以睡觉。','てはいけません',1),
 (14,6,1,'富士山に登ったことがあります。','ふじさんにのぼったことがあります。','我爬过富士山。','たことがあります',1),
 (15,6,2,'納豆を食べたことがありません。','なっとうをたべたことがありません。','我没吃过纳豆。','たことがありません',1),
 (16,7,1,'明日は早く起きなければなりません。','あしたははやくおきなければなりません。','明天必须早起。','なければなりません',1),
 (17,7,2,'レポートを今日中に出さなければならない。','レポートをきょうじゅうにださなければならない。','报告必须今天之内交。','なければならない',1),
 (18,8,1,'熱があるなら、早く寝たほうがいいです。','ねつがあるなら、はやくねたほうがいいです。','发烧的话最好早点睡。','たほうがいい',1),
 (19,8,2,'夜遅くに一人で出かけないほうがいい。','よるおそくにひとりででかけないほうがいい。','晚上最好不要一个人出门。','ないほうがいい',1),
 (20,9,1,'毎日野菜を食べるようにしています。','まいにちやさいをたべるようにしています。','我每天都尽量吃蔬菜。','ようにしています',1),
 (21,9,2,'遅刻しないようにしてください。','ちこくしないようにしてください。','请尽量不要迟到。','ようにしてください',1),
 (22,10,1,'来年、日本に留学することにしました。','らいねん、にほんにりゅうがくすることにしました。','我决定明年去日本留学。','ことにしました',1),
 (23,10,2,'今日からお酒を飲まないことにします。','きょうからおさけをのまないことにします。','我决定从今天起不喝酒。','ことにします',1),
 (24,11,1,'明日は試験だから、遊ぶわけにはいかない。','あしたはしけんだから、あそぶわけにはいかない。','明天考试，不能去玩。','わけにはいかない',1),
 (25,11,2,'約束したので、行かないわけにはいかない。','やくそくしたので、いかないわけにはいかない。','已经约好了，不能不去。','わけにはいかない',1),
 (26,12,1,'大雨により、試合は中止を余儀なくされた。','おおあめにより、しあいはちゅうしをよぎなくされた。','由于大雨，比赛被迫中止。','を余儀なくされた',1),
 (27,12,2,'不況で多くの店が閉店を余儀なくされた。','ふきょうでおおくのみせがへいてんをよぎなくされた。','因为不景气，许多店铺被迫关门。','を余儀なくされた',1);
INSERT INTO grammar_examples (id, grammar_id, seq, sentence_ja, sentence_reading, sentence_cn, highlight_start, highlight_end, is_core, audio_file)
SELECT id, grammar_id, seq, sentence_ja, sentence_reading, sentence_cn,
       instr(sentence_ja, mark) - 1, instr(sentence_ja, mark) - 1 + length(mark), is_core, NULL
FROM _ge ORDER BY id;
DROP TABLE _ge;

INSERT INTO grammar_confusions (grammar_id, related_id, rank) VALUES
 (1,2,1),(2,1,1),(4,5,1),(5,4,1),(6,3,1),(3,6,1),(7,8,1),(8,7,1),(9,10,1),(10,9,1),
 (11,7,1),(7,11,2),(12,11,1),(11,12,2),(8,9,2),(9,8,2);

INSERT INTO grammar_meta (key, value) VALUES ('content_version','1'), ('point_count','12');

INSERT INTO grammar_clusters (id, jlpt_level, function_code, function_name, name, common, sort_order) VALUES
 (1,5,'wish','愿望与请求','想做与请别人做','都接在动词后面表达说话人的意愿',1),
 (2,5,'permission','许可与禁止','可以与不可以','都接在て形后面，一个许可、一个禁止',2),
 (3,5,'aspect','时体','进行与状态','无',3),
 (4,4,'obligation','义务与建议','必须与最好','都表示说话人认为应该怎么做',4),
 (5,4,'experience','经验','曾经做过','无',5),
 (6,3,'decision','决定与努力','决定与尽量','都接在动词辞书形／ない形后，和说话人自己的意志有关',6),
 (7,2,'inability','不能与被迫','不能那样做','无',7),
 (8,1,'compulsion','不能与被迫','被迫那样做','无',8);

INSERT INTO grammar_lessons (grammar_id, cluster_id, cluster_order, lesson_order, nuance, constraint_subject, constraint_predicate, register, collocation, only_feature) VALUES
 (1,1,1,1,'说话人自己的愿望','第一人称（疑问句时第二人称）','意志动词','口语、书面皆可','〜を／が〜たい','表达自己想做的事'),
 (2,1,2,2,'请对方做某事','对方','意志动词','礼貌语','〜てください','请求对方行动'),
 (4,2,1,3,'允许或征求允许','不限','意志动词','礼貌语','〜てもいいですか','征求许可'),
 (5,2,2,4,'规则上的禁止','不限','意志动词','偏正式','〜てはいけません','明确禁止'),
 (3,3,1,5,'动作进行或结果持续','不限','动作动词／瞬间动词','口语可说〜てる','〜ています','表示状态'),
 (7,4,1,6,'必须履行的义务','不限','意志动词','口语说〜なきゃ','〜なければなりません','客观的必要'),
 (8,4,2,7,'给对方的建议','对方','意志动词','口语','〜たほうがいいです','劝告'),
 (6,5,1,8,'过去的经历','不限','动词','口语、书面皆可','〜たことがあります','经验有无'),
 (9,6,1,9,'为养成习惯而努力','第一人称为主','意志动词','口语、书面皆可','〜ようにしています','努力目标'),
 (10,6,2,10,'自己做出的决定','第一人称','意志动词','口语、书面皆可','〜ことにしました','自主决定'),
 (11,7,1,11,'情理上不能那样做','第一人称为主','意志动词','口语、书面皆可','〜わけにはいかない','社会常识上的不可'),
 (12,8,1,12,'因外部原因被迫','人或组织','动作性名词','书面语','〜を余儀なくされた','外力迫使');

INSERT INTO grammar_distinctions (cluster_id, a_id, b_id, difference, dimension) VALUES
 (1,1,2,'「たい」说自己想做，「てください」请对方去做。','主语'),
 (2,4,5,'「てもいい」表示允许，「てはいけない」表示禁止。','许可'),
 (4,7,8,'「なければならない」是必须做的义务，「ほうがいい」只是建议。','语气强弱'),
 (6,9,10,'「ようにする」强调持续努力，「ことにする」强调做出决定。','决定与努力');

INSERT INTO grammar_minimal_pairs (id, cluster_id, seq, sentence, sentence_cn, fits, not_fits, why) VALUES
 (1,1,1,'私はラーメンが食べ＿＿＿です。','我想吃拉面。','[1]','[2]','说自己的愿望用「たい」。'),
 (2,1,2,'すみません、窓を開け＿＿＿。','不好意思，请打开窗户。','[2]','[1]','请对方做事用「てください」。'),
 (3,2,1,'ここに座っ＿＿＿ですか。','可以坐这里吗？','[4]','[5]','征求许可用「てもいいですか」。'),
 (4,2,2,'美術館の中で写真を撮っ＿＿＿。','美术馆里不可以拍照。','[5]','[4]','规则上的禁止用「てはいけません」。'),
 (5,4,1,'明日までにこの仕事を終わらせ＿＿＿。','这个工作必须在明天之前完成。','[7]','[8]','有期限的义务用「なければならない」。'),
 (6,4,2,'顔色が悪いですよ。少し休んだ＿＿＿。','你脸色不好，最好休息一下。','[8]','[7]','给对方建议用「ほうがいい」。'),
 (7,6,1,'健康のために、毎日歩く＿＿＿しています。','为了健康，我尽量每天走路。','[9]','[10]','持续的努力用「ようにしている」。'),
 (8,6,2,'よく考えて、会社を辞める＿＿＿しました。','仔细考虑后，我决定辞职。','[10]','[9]','一次性的决定用「ことにした」。');

INSERT INTO grammar_concept_questions (id, grammar_id, seq, kind, question, options, answer, why) VALUES
 (1,1,1,'meaning','「〜たい」表示谁的愿望？','["说话人自己","第三人称","听话人的命令"]',0,'陈述句里「たい」只表示说话人自己的愿望。'),
 (2,2,1,'form','「ください」前面用动词的哪种形？','["辞书形","て形","た形"]',1,'「〜てください」接在て形后面。'),
 (3,3,1,'meaning','「結婚しています」表示什么？','["正在举行婚礼","已经结婚（状态）","打算结婚"]',1,'瞬间动词＋ている表示结果状态的持续。'),
 (4,4,1,'meaning','「〜てもいいですか」用来做什么？','["征求许可","表示禁止","表示义务"]',0,'疑问形用于征求对方许可。'),
 (5,5,1,'meaning','「〜てはいけない」表示什么？','["许可","禁止","建议"]',1,'「てはいけない」表示禁止。'),
 (6,6,1,'usage','下面哪句话自然？','["昨日、寿司を食べたことがある","日本で寿司を食べたことがある","明日、寿司を食べたことがある"]',1,'「たことがある」讲的是经历，不和具体的近期时间连用。'),
 (7,7,1,'form','「行く」的「必须去」怎么说？','["行かなければならない","行けなければならない","行くなければならない"]',0,'接ない形去掉い再加「ければならない」。'),
 (8,8,1,'meaning','「早く寝たほうがいい」是什么语气？','["命令","建议","禁止"]',1,'「ほうがいい」表示建议、劝告。'),
 (9,9,1,'meaning','「毎日運動するようにしています」强调的是？','["一次性的决定","持续的努力","别人的安排"]',1,'「ようにしている」表示为养成习惯而坚持努力。'),
 (10,10,1,'meaning','「留学することにしました」是谁做的决定？','["说话人自己","公司","学校"]',0,'「ことにする」是自己做出的决定。'),
 (11,11,1,'meaning','「遊ぶわけにはいかない」是什么原因不能玩？','["没有能力","情理上不能","被禁止"]',1,'「わけにはいかない」表示出于道理、情理不能。'),
 (12,12,1,'form','「余儀なくされる」前面接什么？','["动词辞书形","名词＋を","形容词"]',1,'「〜を余儀なくされる」只接名词。');

COMMIT;
