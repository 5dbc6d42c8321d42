package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/*
 * Протокол игры: построение запросов и разбор ответов.
 *
 * Пакет: 12 байт заголовка (0-1 команда, 2-3 длина тела, 4-7 id игрока, 8 ноль, 9 sequence,
 * 10 packetCount, 11 flag) + тело. Команда 161 - несколько пакетов подряд, каждый с 9-байтным
 * заголовком (0-1 команда, 2-3 длина, 4-7 id, 8 flag) + тело; packetCount = их число.
 * Команда 2 - опрос (пустое тело), ответ -1 - нечего разбирать. Числа старшим байтом вперёд,
 * строки - writeUTF/readUTF (DataOutputStream). Ответ несёт тот же код, что и запрос; сервер может
 * в любом ответе (и на опрос) прислать пакеты без запроса (push) с кодами из этой же таблицы.
 * Обозначения: b byte, s short, i int, u UTF, z boolean(byte); id = id игрока (заголовок 4-7).
 * npc = id открытого NPC (i). item = s id, b count (null: 0,0). items = b n, n*(b slot, item).
 * ITEM = s id, b count, i price, i goldPrice, s durability, b plusLevel, b level, b bonusKind,
 *   b bonus0, b bonus1, s dodge, s defense, s attackMin, s attackMax, s magicAttackMin,
 *   s magicAttackMax, b n, n*(b type, s value), b weaponType, z locked.
 * EGG = u name, i exp, i expNext, b hunger, b level, s str, s strBonus, s dex, s dexBonus, s int,
 *   s intBonus, z flag.  PET = u name, i exp, i expNext, b level, s skillId, s attack,
 *   s magicAttack, s accuracy, s dodge, s hp, s mp, b evolutions.
 * Тело каждого ответа и push начинается с r (b: 0 = успех, иначе код ошибки; у push обычно 0).
 * Заголовок ответа: 4-7 = id из запроса. Ответ -1 (или пустой 161) - ничего.
 *
 * код  имя               запрос (после заголовка)            ответ (после r)
 *  10  VERSION           u clientVersion                     u prompt, b n, n*(u name, s level, u host, s port, b status)
 *  11  LOGIN             u phone, u password                 u info, b n, n*(i id, u name, u host, i port)
 *  12  REGISTER          u phone, u password, b kind, i ch   -
 *  13  CHAR_LIST         u phone                             b n, n*(i id, s group, s subtype, s level, u nick)
 *  14  SELECT_CHAR       u phone (заголовок id = персонаж)   - ; при r=0 клиент включает опрос (команда 2)
 *  15  CREATE_CHAR       u phone, u nick, s race, s gender   -
 *  16  LEAVE             -                                   (нет ответа)
 *  17  ENTER      push   после выбора персонажа              u name, b flags, STATS, STATS(итог), b n, n*ITEM,
 *                                                            b n, n*(s skill, b level), i x, i y, s zone,
 *                                                            i clanId, u clanName, b clanRank, 4*s bar  -> игра
 *      bar = панель навыков: id навыка в ячейке (0 - обычная атака, 1-3 SKILL_EQUIP; 0 пусто)
 *      flags: бит 2 - питомцы открыты (AccessFlags.petEnabled)
 *      STATS = b level, b rank, b sideId, b gender, i money, i exp, s hp, s maxHp, s spirit, s maxMp,
 *              s attack, s defense, s agility, s luck, s strength, s intellect, s skillPoints, i reputation,
 *              s points, s endurance, s charisma, s wisdom, s maxHealth, s maxMana, s regen, s bonus,
 *              i totalScore, b sideGroup
 *        luck, strength, endurance - распределяемые атрибуты, points - свободные очки (WashScreen);
 *        intellect..charisma - физ. атака, wisdom..maxHealth - маг. атака, bonus защита, maxMana
 *        точность, regen уворот; sideGroup 1 физ., 2 маг.; в STATS(итог) exp и totalScore - пороги
 *  18  NEW_MAP    push   (после TRAVEL r=0, предмета-телепорта)  s zone, i x, i y (только при r=0)
 *  19  BATTLE_START push                                     b battleKind, b mapLayer, b n, n*(i unitId,
 *                                                            b bodyType, b bodyVariant, s hp, b side, i refId,
 *                                                            u name, b row, b kind)
 *  20  BATTLE_ACTION     b action, s skill/slot, s target, b layer   (ответ или push, r = retreatFlag)
 *                                                            b n, n*(s unitId, b m, m*EFFECT),
 *                                                            b n, n*(s actor, b kind, s skill, b t, t*(s target, EFFECT))
 *      EFFECT = 3*(b type, b sign, s value), b displayMode, b status, b statusDuration, b approach
 *  21  MAP_RANKING       i npc                               b n, n*(b id, u name, i wins, s challenges)
 *  22  MAP_CHALLENGE     i npc                               -
 *  23  MAP_BATTLE        i npc                               -
 *  24  MAP_REWARD        i npc                               i money, i exp, b n, n*ITEM
 *  25  STAGE             b attempt                           u text
 *  26  TRAVEL            s zone                              b costType, i amount, u itemName
 *  27  PORTAL            i x, i y                            как NEW_MAP
 *  28  DEFEAT            i monster                           (нет ответа)
 *  29  RECRUIT           i hero, i zone, s pending           (нет ответа)
 *  30  HERO_SPAWN        i zone, s pending                   (нет ответа)
 *  31  CITY_ENTRY        -                                   -
 *  32  SIEGE_JOIN        -                                   i gold
 *  33  FLAG_PLACE        b count                             b placed (флаги уходят из рюкзака)
 *  34  COLLECT           -                                   i income
 *  35  TOURNAMENT        -                                   i copper, i qdays, i money
 *  36  BET               b building, b option, i amount      -
 *  37  TOURNAMENT_MENU   b choice                            b n; r=0: n*(b id, u name, i price, u label, u note,
 *                                                            b c, c*(b type, u title, u body)); иначе n*(u title,
 *                                                            u subtitle, i price, i quantity)
 *  38  GAME_MODE  push   фаза войны за город                 b mode (GameState2.gameMode: -1 нет войны, 0 вход на карту
 *                                                            сражения, иначе война); не в одном пакете с ответом CITY_ENTRY
 *  40  CHAT              b emote, u text, b type, b priv, i p6, u to   push: b type, i sid, u sender, u text,
 *                                                            b action, u target
 *  41  CHAT_OPTION       b kind, b flags                     (нет ответа)
 *  42  HELP_TEXT         b choice                            u text
 *  43  ADD_FRIEND        u name                              (нет ответа)
 *  44  FRIEND_LIST       -                                   b n, n*(i id, u name, b type, s zone)
 *  45  REMOVE_FRIEND     i friend                            (нет ответа)
 *  46  VIEW_PLAYER       i player                            r=0: b n, n*ITEM, b petKind, b petIndex, (EGG при
 *                                                            kind 0/1, PET при 2+), b level, b rank
 *  47  TEAM_KICK         i member                            (нет ответа)
 *  48  TEAM_LEAVE        -                                   (нет ответа)
 *  49  INVITE            b kind, i target, u name            push входящего: b kind, i from, u fromName
 *      kind: 0 команда, 1 сделка, 2 поединок, 3 клан, 4 брак
 *  50  INVITE_ANSWER push ответ на своё приглашение          b kind (r=0 согласие)
 *      запрос приглашённого (ответ): b kind, i from, b answer (0 да, 1 нет)   (нет ответа)
 *  58  TEAM       push   состав команды после изменения      i captain, b n, n*(i id, u name, b level); n=0 - нет команды
 *  51  NPC_CARDS  push   при входе на карту                  z pets, b sellRate, b n, n*(s npc, u name, b category, s flags,
 *                                                            b flagA, b flagB, b markA, b markB); flagA/flagB = действия 11-14/15-21,
 *                                                            markA/markB = значки "?"/"!" над NPC; pets = NpcScreenHost.petsEnabled (действия 23-26),
 *                                                            sellRate = NpcScreenHost.sellRate (% цены, что NPC платит в SellMenu)
 *      npc = id NPC на карте: (номер NPC в записи карты)*256 + 4
 *  52  LOCATION   push   при входе на карту                  b n, n*PLAYER (игроки локации, без себя)
 *  53  LOCATION_JOIN push игрок пришёл в локацию             PLAYER
 *  54  LOCATION_LEAVE push игрок ушёл из локации             i id
 *      PLAYER = i id, u name, b race, b class, b pk, s clanId
 *  55  MONSTERS   push   при входе на карту                  b n, n*MONSTER (виды карты по порядку записей),
 *                                                            b n, n*MONSTER (их герои), b m, m*(s x, s y) точки
 *                                                            появления монстров 1..m карты
 *      MONSTER = s id, u name, s hp, s mp, b grade, b radius, z capture, s discount, s physicalDefense,
 *                s magicDefense, s critResist, s attack, s magicPower, s accuracy
 *      Победа над монстром (DEFEAT/RECRUIT): сервер присылает ENTER с новым опытом и деньгами.
 *  60  CLAN_LIST         i npc, b kind                       b n, n*(s id, u name)
 *  61  CLAN_INFO         i npc, i clan                       u info
 *  62  CLAN_JOIN         i npc, i clan                       r=2 (вступил): i clanId, u name
 *  63  CLAN_CREATE       i npc, u name                       r=0: i clanId, u name
 *  64  CLAN_LEAVE        i npc                               -
 *  65  CLAN_DELETE       i npc                               -
 *  66  CLAN_NOTICE       -   (и push)                        u text (r=1: объявления нет)
 *  67  CLAN_UPGRADE      i npc                               u text
 *  68  CLAN_NOTICE_EDIT  i npc, u text                       -
 *  69  CLAN_MEMBERS      -                                   b ownRank, b n, n*(i id, u name, b online, b rank)
 *  70  CLAN_TRANSFER     i npc, i target                     -
 *  71  CLAN_KICK         i npc, i member                     -
 *  72  CLAN_MODERATOR    b appoint, i npc, i target          -
 *  73  CLAN_SUPPLY       i npc, b slot, item                 b type, i amount, i popularity
 *  74  CLAN_SUPPORT      i npc, i target (0 = список)        z list; list: как CLAN_LIST
 *  75  CLAN_MEMBERS_SEEN -                                   (нет ответа)
 *  76  CLAN_MESSAGES     -                                   b n, n*u
 *  80  STORAGE           i npc, b op, b slot, item           b n, n*ITEM (что на складе после запроса)
 *      op: 0 только склад, 1 положить слот рюкзака, 2 выкинуть слот рюкзака, 3 взять слот склада в рюкзак
 *  81  GIVE              b slot, item, i target              -
 *  82  ENHANCE           b slot, b keySlot                   ITEM
 *  83  USE               b slot, b mode, item                -
 *  84  CHEST             b slot, item, b mode, b keySlot, item   ITEM, i cost
 *  85  REPAIR            i npc, b mode, b where, b slot      -
 *  86  SELL              i npc, b slot, item                 -
 *  87  SHOP_LIST         i npc                               b n, n*ITEM
 *  88  SHOP_BUY          i npc, b free, item                 -
 *  89  QSHOP_LIST        b category                          i money, b n, n*ITEM
 *  90  QSHOP_BUY         b category, item                    i money
 *  91  MARKET_PAGE       b page                              b n, n*(ITEM, i listing, u owner, i price)
 *  92  MARKET_STORAGE    -                                   как MARKET_PAGE
 *  93  MARKET_BUY        i listing, item                     i money (при r=0)
 *  94  MARKET_WITHDRAW   i listing, item                     -
 *  95  MARKET_SELL       b slot, item, i price, s minutes    i money (при r=0, за вычетом платы)
 *  96  COMBINE           i npc, b slot, item, b slot, item   ITEM
 *  97  SYNTHESIS         i npc, items                        ITEM, i required, i money
 *  98  UPGRADE_INFO      i npc                               b n, n*(b level, i cost)
 *  99  UPGRADE           i npc, b slot, item                 i money, ITEM
 * 100  WASH              b a, b b, b c, b mode               r=0: STATS, STATS(итог)
 * 101  QUIZ              i npc, b quiz                       b n, n*(u text, b m, m*u option), i gained, i left
 * 102  QUIZ_ANSWERS      i npc, b quiz, b n, n*b answer      b n, n*(b status, i exp, i rep), i newExp
 * 103  NPC_QUESTS        i npc, b kind                       b n, n*(s id, u title, u text, i money, i exp,
 *                                                            5*(s id, b count), 5*(s id, b count))
 * 104  QUEST_ACCEPT      i npc, s quest                      -
 * 105  QUEST_LOG         -                                   b n, n*(s id, u title, z done)
 * 106  QUEST_DETAIL      s quest                             u text
 * 107  QUEST_GIVE_UP     s quest                             (нет ответа)
 * 108  IMPORT            i npc                               u label
 * 109  IMPORT_NAME       i npc, u name                       (нет ответа)
 * 110  SKILL_EQUIP       b slot, s skill                     (нет ответа)
 * 111  SKILL_LEVEL       s skill, b up                       s skillPoints
 * 112  QDAYS_PENDING     -                                   b kind, i days
 * 113  QDAYS_GRANT       -                                   i base, i bonus, i days
 * 114  QDAYS_CLAIM       -                                   i consumption, i remainder
 * 115  WEDDING_CHECK     -                                   b n, n*(b id, u name, b cost)
 * 116  WEDDING_ORDER     b option                            b phase (стадия брака после заказа: 2 свадьба)
 * 117  DIVORCE           -                                   (нет ответа; push MARRIAGE)
 * 118  MARRIAGE   push   помолвка, свадьба, развод           b stage (0 нет, 1 помолвка, 2 брак), u spouse,
 *                                                            s item, b used (что ушло из рюкзака)
 * 120  PET_LIST          -                                   b n, n*(b kind, EGG при kind 0/1, иначе PET), b selected
 * 121  PET_EVOLVE        b pet, items                        i money, PETR
 * 122  PET_RELEASE       b pet                               -
 * 123  PET_IDENTIFY      b pet                               PETR
 * 124  PET_MEDICINE      b pet, b slot, item                 PETR
 * 125  PET_LEARN         b pet, b slot, item, b slot, item   PETR
 * 126  PET_FORMULA       b pet                               i value, PETR
 * 127  PET_NAME          b pet, u name                       b rune, u target
 * 128  PET_BREED         b pet1, b pet2, items, z bonus      i money, PETR
 *      PETR = питомец после действия, только при r=0: b kind, EGG при kind 0/1, иначе PET
 * 129  PET_SHOP          -                                   b n, n*(u name, b cost)
 * 130  PET_BUY           b index                             -
 * 131  TOP_LIST          b tab                               b n, n*(u name, i value), i own
 * 132  TRADE_OFFER       i gold, b n, n*(b slot, item), b petFlag, b petIndex, b petKind   (нет ответа)
 *                                                            push предложения партнёра: i gold, b n, n*ITEM,
 *                                                            b petFlag, b petKind, (при petFlag 1: EGG при 0/1, PET при 2+)
 * 133  TRADE_REPLY       b 0 принять / 1 отмена  (нет ответа) push обоим: b 0 итог (r 0 сделано, 1 нет);
 *                                                            партнёру отменившего: b 1 (r 1)
 */
public final class NetSender {
    public static final short POLL = 2, BATCH = 161;
    /** Версия клиента (MIDlet-Version); сервер сверяет её при проверке версии. */
    public static final String CLIENT_VERSION = "1.0.0";
    public static final short VERSION = 10, LOGIN = 11, REGISTER = 12, CHAR_LIST = 13, SELECT_CHAR = 14,
            CREATE_CHAR = 15, LEAVE = 16, ENTER = 17, NEW_MAP = 18, BATTLE_START = 19;
    public static final short BATTLE_ACTION = 20, MAP_RANKING = 21, MAP_CHALLENGE = 22, MAP_BATTLE = 23,
            MAP_REWARD = 24, STAGE = 25, TRAVEL = 26, PORTAL = 27, DEFEAT = 28, RECRUIT = 29, HERO_SPAWN = 30,
            CITY_ENTRY = 31, SIEGE_JOIN = 32, FLAG_PLACE = 33, COLLECT = 34, TOURNAMENT = 35, BET = 36,
            TOURNAMENT_MENU = 37, GAME_MODE = 38;
    public static final short CHAT = 40, CHAT_OPTION = 41, HELP_TEXT = 42, ADD_FRIEND = 43, FRIEND_LIST = 44,
            REMOVE_FRIEND = 45, VIEW_PLAYER = 46, TEAM_KICK = 47, TEAM_LEAVE = 48, INVITE = 49, INVITE_ANSWER = 50;
    public static final short TEAM = 58;
    public static final short NPC_CARDS = 51, LOCATION = 52, LOCATION_JOIN = 53, LOCATION_LEAVE = 54, MONSTERS = 55;
    public static final short CLAN_LIST = 60, CLAN_INFO = 61, CLAN_JOIN = 62, CLAN_CREATE = 63, CLAN_LEAVE = 64,
            CLAN_DELETE = 65, CLAN_NOTICE = 66, CLAN_UPGRADE = 67, CLAN_NOTICE_EDIT = 68, CLAN_MEMBERS = 69,
            CLAN_TRANSFER = 70, CLAN_KICK = 71, CLAN_MODERATOR = 72, CLAN_SUPPLY = 73, CLAN_SUPPORT = 74,
            CLAN_MEMBERS_SEEN = 75, CLAN_MESSAGES = 76;
    public static final short STORAGE = 80, GIVE = 81, ENHANCE = 82, USE = 83, CHEST = 84, REPAIR = 85, SELL = 86,
            SHOP_LIST = 87, SHOP_BUY = 88, QSHOP_LIST = 89, QSHOP_BUY = 90, MARKET_PAGE = 91, MARKET_STORAGE = 92,
            MARKET_BUY = 93, MARKET_WITHDRAW = 94, MARKET_SELL = 95, COMBINE = 96, SYNTHESIS = 97,
            UPGRADE_INFO = 98, UPGRADE = 99, WASH = 100, QUIZ = 101, QUIZ_ANSWERS = 102, NPC_QUESTS = 103,
            QUEST_ACCEPT = 104, QUEST_LOG = 105, QUEST_DETAIL = 106, QUEST_GIVE_UP = 107, IMPORT = 108,
            IMPORT_NAME = 109, SKILL_EQUIP = 110, SKILL_LEVEL = 111, QDAYS_PENDING = 112, QDAYS_GRANT = 113,
            QDAYS_CLAIM = 114, WEDDING_CHECK = 115, WEDDING_ORDER = 116, DIVORCE = 117,
            MARRIAGE = 118;
    public static final short PET_LIST = 120, PET_EVOLVE = 121, PET_RELEASE = 122, PET_IDENTIFY = 123,
            PET_MEDICINE = 124, PET_LEARN = 125, PET_FORMULA = 126, PET_NAME = 127, PET_BREED = 128,
            PET_SHOP = 129, PET_BUY = 130, TOP_LIST = 131, TRADE_OFFER = 132, TRADE_REPLY = 133;

    private static ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private static DataOutputStream out = new DataOutputStream(buf);
    private static DataInputStream in;

    public NetSender() {
        buf.reset();
    }

    // ---- отправка ----
    private static void b(int v) { buf.write(v); }
    private static void s(int v) { buf.write(v >> 8); buf.write(v); }
    private static void i(int v) { s(v >> 16); s(v); }
    private static void u(String v) {
        try {
            out.writeUTF(v == null ? "" : v);
        } catch (Exception e) {
        }
    }
    private static void item(Item2 it) {
        s(it == null ? 0 : it.id);
        b(it == null ? 0 : it.count);
    }
    private static void items(byte[] slots, Item2[] list) {
        b(list.length);
        for (int k = 0; k < list.length; k++) {
            b(slots[k]);
            item(list[k]);
        }
    }

    // Собранное тело уходит в очередь NetworkSender.
    private static void send(short command, int id) {
        Task t = new Task();
        t.command = command;
        t.playerId = id;
        t.body = buf.toByteArray();
        t.length = (short) t.body.length;
        buf.reset();
        NetworkSender.enqueue(t);
    }

    // ---- приём (поток сети): пакет 161 делится, каждый ответ идёт игровому потоку ----
    public static void handlePacket(Task resp) {
        if (resp.command != BATCH) {
            GameLoop.pushTask(resp);
            return;
        }
        int off = 0;
        for (int k = 0; k < (resp.packetCount & 0xFF); k++) {
            Task t = new Task();
            t.command = ByteUtil.readShort(off, resp.body);
            t.length = ByteUtil.readShort(off + 2, resp.body);
            t.playerId = ByteUtil.readInt(off + 4, resp.body);
            t.flag = resp.body[off + 8];
            t.body = new byte[t.length];
            System.arraycopy(resp.body, off + 9, t.body, 0, t.length);
            off += t.length + 9;
            GameLoop.pushTask(t);
        }
    }

    private static byte rb() throws Exception { return in.readByte(); }
    private static short rs() throws Exception { return in.readShort(); }
    private static int ri() throws Exception { return in.readInt(); }
    private static String ru() throws Exception { return in.readUTF(); }
    private static boolean rz() throws Exception { return in.readByte() != 0; }

    private static Item2 readItem() throws Exception {
        Item2 it = new Item2();
        it.id = rs();
        it.count = rb();
        it.price = ri();
        it.goldPrice = ri();
        it.durability = rs();
        it.plusLevel = rb();
        it.level = rb();
        it.bonusKind = rb();
        it.bonusValues[0] = rb();
        it.bonusValues[1] = rb();
        it.dodge = rs();
        it.defense = rs();
        it.attackMin = rs();
        it.attackMax = rs();
        it.magicAttackMin = rs();
        it.magicAttackMax = rs();
        int n = rb();
        it.attributeTypes = new byte[n];
        it.attributeValues = new short[n];
        for (int k = 0; k < n; k++) {
            it.attributeTypes[k] = rb();
            it.attributeValues[k] = rs();
        }
        it.weaponType = rb();
        it.locked = rz();
        return it;
    }

    private static Item2[] readItems() throws Exception {
        Item2[] list = new Item2[rb() & 0xFF];
        for (int k = 0; k < list.length; k++) {
            list[k] = readItem();
        }
        return list;
    }

    private static PetEgg readEgg() throws Exception {
        PetEgg p = new PetEgg();
        p.name = ru();
        p.exp = ri();
        p.expNext = ri();
        p.hunger = rb();
        p.level = rb();
        p.strength = rs();
        p.strengthBonus = rs();
        p.dexterity = rs();
        p.dexterityBonus = rs();
        p.intelligence = rs();
        p.intelligenceBonus = rs();
        p.flag = rz();
        return p;
    }

    // Питомец после действия (при r=0): b kind, EGG при kind 0/1, иначе PET -> Bag.updatePet.
    private static void readReplyPet(byte r) throws Exception {
        if (r == 0) {
            byte kind = rb();
            Bag.setReplyPet(kind, kind == 0 || kind == 1 ? readEgg() : null, kind >= 2 ? readPet() : null);
        }
    }

    private static void applyMoney(int money) {
        PlayerData.getInstance().stats.money = money;
        PlayerData.getInstance().activeStats.money = money;
    }

    private static HatchedPet readPet() throws Exception {
        HatchedPet p = new HatchedPet();
        p.name = ru();
        p.exp = ri();
        p.expNext = ri();
        p.level = rb();
        p.skillId = rs();
        p.attack = rs();
        p.magicAttack = rs();
        p.accuracy = rs();
        p.dodge = rs();
        p.hp = rs();
        p.mp = rs();
        p.evolutions = rb();
        return p;
    }

    private static void readStats(PlayerStats st) throws Exception {
        st.level = rb();
        st.rank = rb();
        st.sideId = rb();
        st.gender = rb();
        st.money = ri();
        st.exp = ri();
        st.hp = rs();
        st.maxHp = rs();
        st.spirit = rs();
        st.maxMp = rs();
        st.attack = rs();
        st.defense = rs();
        st.agility = rs();
        st.luck = rs();
        st.strength = rs();
        st.intellect = rs();
        st.skillPoints = rs();
        st.reputation = ri();
        st.armor = rs();
        st.endurance = rs();
        st.charisma = rs();
        st.wisdom = rs();
        st.maxHealth = rs();
        st.maxMana = rs();
        st.regen = rs();
        st.bonus = rs();
        st.totalScore = ri();
        st.sideGroup = rb();
        // The fight on the map (EntityController) reads accuracy, dodge and magicDefense: the same values
        // WashScreen shows as maxMana (точность), regen (уворот) and bonus (защита).
        st.accuracy = st.maxMana;
        st.dodge = st.regen;
        st.magicDefense = st.bonus;
    }

    private static String[] readStrings() throws Exception {
        String[] list = new String[rb() & 0xFF];
        for (int k = 0; k < list.length; k++) {
            list[k] = ru();
        }
        return list;
    }

    // Ответ на запрос входа: RegistrationForm ждёт responseReady.
    private static void account(byte result) {
        RequestStatus.resultCode = result;
        RequestStatus.responseReady = true;
    }

    // ---- разбор (игровой поток, по одному ответу за проход GameLoop) ----
    public static void processTask(Task t) {
        in = new DataInputStream(new ByteArrayInputStream(t.body == null ? new byte[0] : t.body));
        try {
            dispatch(t);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void dispatch(Task t) throws Exception {
        byte r = t.length > 0 ? rb() : 0;
        int n;
        switch (t.command) {
            case VERSION: {
                RegistrationForm.promptText = ru();
                n = rb() & 0xFF;
                RegistrationForm.accountNames = new String[n];
                RegistrationForm.accountLevels = new short[n];
                RegistrationForm.loginHosts = new String[n];
                RegistrationForm.loginPorts = new short[n];
                RegistrationForm.statusFlags = new byte[n];
                for (int k = 0; k < n; k++) {
                    RegistrationForm.accountNames[k] = ru();
                    RegistrationForm.accountLevels[k] = rs();
                    RegistrationForm.loginHosts[k] = ru();
                    RegistrationForm.loginPorts[k] = rs();
                    RegistrationForm.statusFlags[k] = rb();
                }
                account(r);
                break;
            }
            case LOGIN: {
                RegistrationForm f = RegistrationForm.getInstance();
                f.infoMessage = ru();
                n = rb() & 0xFF;
                f.serverIds = new int[n];
                f.serverNames = new String[n];
                f.serverHosts = new String[n];
                f.serverPortNums = new int[n];
                for (int k = 0; k < n; k++) {
                    f.serverIds[k] = ri();
                    f.serverNames[k] = ru();
                    f.serverHosts[k] = ru();
                    f.serverPortNums[k] = ri();
                }
                account(r);
                break;
            }
            case REGISTER:
            case CREATE_CHAR:
                account(r);
                break;
            case CHAR_LIST: {
                n = rb() & 0xFF;
                RegistrationForm.charIds = new int[n];
                RegistrationForm.classGroups = new short[n];
                RegistrationForm.classSubtypes = new short[n];
                RegistrationForm.charLevels = new short[n];
                RegistrationForm.characterNicks = new String[n];
                for (int k = 0; k < n; k++) {
                    RegistrationForm.charIds[k] = ri();
                    RegistrationForm.classGroups[k] = rs();
                    RegistrationForm.classSubtypes[k] = rs();
                    RegistrationForm.charLevels[k] = rs();
                    RegistrationForm.characterNicks[k] = ru();
                }
                RegistrationForm.charListResult = r;
                RegistrationForm.charListReady = true;
                account(r);
                break;
            }
            case SELECT_CHAR:
                if (r == 0) {
                    // Персонаж выбран: опрос сервера включается, данные персонажа придут как ENTER.
                    NetworkSender.setEnabled(true, t.playerId);
                }
                account(r);
                break;
            case ENTER: {
                if (GameLoop.state != 2 && RequestStatus.responseReady) {
                    // Ответ SELECT_CHAR пришёл в том же пакете 161, а экран входа его ещё не взял
                    // (проход GameLoop после смены состояния без опроса экрана): пусть возьмёт сейчас
                    // - сохранение входа и опрос сервера.
                    RegistrationForm.getInstance().updateLogic();
                }
                PlayerData pd = PlayerData.getInstance();
                pd.playerId = t.playerId;
                pd.playerName = ru();
                pd.flags = rb();
                // flags: бит 2 - питомцы (AccessFlags.petEnabled).
                AccessFlags.petEnabled = (pd.flags & 2) != 0;
                readStats(pd.stats);
                readStats(pd.activeStats);
                Item2[] list = readItems();
                // Screens keep pd.items: the same array is refilled.
                for (int k = 0; k < pd.items.length; k++) {
                    pd.items[k] = k < list.length ? list[k] : null;
                }
                pd.itemCount = (byte) list.length;
                n = rb() & 0xFF;
                pd.skillIds = new short[n];
                pd.skillLevels = new byte[n];
                for (int k = 0; k < n; k++) {
                    pd.skillIds[k] = rs();
                    pd.skillLevels[k] = rb();
                }
                pd.skillCount = (byte) n;
                // Slot 0 of the skill bar is the plain attack on the map (GameScene loads unitData[0] from it):
                // the class's attack, the first skill of the list. SkillScreen sets only slots 1-3.
                if (n > 0) {
                    pd.equippedIds[0] = pd.skillIds[0];
                    pd.levels[0] = pd.skillLevels[0];
                }
                int x = ri(), y = ri();
                GameState.zoneId = rs();
                ClanData.setClanId(ri());
                ClanData.setClanName(ru());
                ClanData.setRank(rb());
                for (int k = 0; k < pd.equippedIds.length; k++) {
                    pd.equippedIds[k] = rs();
                    for (int j = 0; j < pd.skillCount; j++) {
                        if (pd.skillIds[j] == pd.equippedIds[k]) {
                            pd.levels[k] = pd.skillLevels[j];
                        }
                    }
                }
                // В игре открыты рынок, магазин и свитки перехода; GameState закрывает их при выходе.
                AccessFlags.setAllowed(true);
                // A later ENTER in the game only refreshes the data: the map position stays the client's.
                if (GameLoop.state != 2) {
                    pd.setPosition(x, y);
                    GameLoop.setState(2);
                    GameState.resetLogin();
                    GameState.changeState(6);
                }
                break;
            }
            case STAGE:
            case HELP_TEXT:
                AccessFlags.setText(ru());
                break;
            case NPC_CARDS:
                NpcScreenHost.petsEnabled = rz();
                NpcScreenHost.sellRate = rb();
                n = rb() & 0xFF;
                for (int k = 0; k < n; k++) {
                    CardData.setNpc(rs(), ru(), rb(), rs(), rb(), rb(), rb(), rb());
                }
                break;
            case LOCATION: {
                n = rb() & 0xFF;
                GroupData g = GroupData.getInstance();
                g.setMembers(new int[0], new NpcEntry[0], new ByteTriple[0], new String[0], new byte[0], new byte[0],
                        new short[0], new String[0], new byte[0], new byte[0], new byte[0]);
                for (int k = 0; k < n; k++) {
                    readPlayer(g);
                }
                break;
            }
            case LOCATION_JOIN:
                readPlayer(GroupData.getInstance());
                break;
            case LOCATION_LEAVE:
                GroupData.getInstance().removeMember(ri());
                break;
            case MONSTERS:
                MonsterTable.allocate(rb());
                for (byte k = 0; k < MonsterTable.size(); k++) {
                    readMonster(MonsterTable.getSlot(k));
                }
                HeroTable.allocate(rb());
                for (byte k = 0; k < HeroTable.size(); k++) {
                    readMonster(HeroTable.getSlot(k + 4));
                }
                n = rb() & 0xFF;
                GameScene.spawnX = new short[n];
                GameScene.spawnY = new short[n];
                for (int k = 0; k < n; k++) {
                    GameScene.spawnX[k] = rs();
                    GameScene.spawnY[k] = rs();
                }
                break;
            case PORTAL:
            case NEW_MAP:
                if (r == 0) {
                    GameState.zoneId = rs();
                    PlayerData.getInstance().setPosition(ri(), ri());
                    PlayerData.getInstance().reloadRequested = true;
                    GameState.changeState(6);
                }
                break;
            // ---- клан ----
            case CLAN_LIST:
            case CLAN_SUPPORT:
                if (t.command == CLAN_SUPPORT && !rz()) {
                    ClanData.setResultCode(r);
                    ClanData.setResultReady(true);
                    break;
                }
                n = rb() & 0xFF;
                short[] clanIds = new short[n];
                String[] clanNames = new String[n];
                for (int k = 0; k < n; k++) {
                    clanIds[k] = rs();
                    clanNames[k] = ru();
                }
                ClanData.setClanList(clanIds, clanNames);
                ClanData.setListReceived(true);
                break;
            case CLAN_INFO:
                ClanData.setClanInfo(ru());
                ClanData.setResultCode(r);
                ClanData.setResultReady(true);
                break;
            case CLAN_JOIN:
                if (r == 2) {
                    ClanData.setClanId(ri());
                    ClanData.setClanName(ru());
                    ClanData.setRank((byte) 0);
                }
            case CLAN_NOTICE_EDIT:
            case CLAN_KICK:
            case CLAN_MODERATOR:
                ClanData.setResultCode(r);
                ClanData.setResultReady(true);
                break;
            case CLAN_CREATE:
                if (r == 0) {
                    ClanData.setClanId(ri());
                    ClanData.setClanName(ru());
                    ClanData.setRank((byte) 2);
                }
                ClanData.setCreateResult(r);
                ClanData.setCreateResultReady(true);
                break;
            case CLAN_LEAVE:
                if (r == 0) {
                    ClanData.setClanId(0);
                }
                ClanData.setLeaveResult(r);
                ClanData.setLeaveResultReady(true);
                break;
            case CLAN_DELETE:
                ClanData.setDeleteResult(r);
                ClanData.setDeleteResultReady(true);
                break;
            case CLAN_NOTICE:
                ClanData.setAlertText(ru());
                ClanData.setAlertPending(r == 0);
                break;
            case CLAN_UPGRADE:
                ClanData.setUpgradeMessage(ru());
                ClanData.setUpgradeReady(true);
                break;
            case CLAN_MEMBERS: {
                ClanData.setRank(rb());
                n = rb() & 0xFF;
                int[] ids = new int[n];
                String[] names = new String[n];
                byte[] statuses = new byte[n];
                byte[] ranks = new byte[n];
                for (int k = 0; k < n; k++) {
                    ids[k] = ri();
                    names[k] = ru();
                    statuses[k] = rb();
                    ranks[k] = rb();
                }
                ClanData.setMembers(ids, names, statuses, ranks);
                ClanData.setMemberListReady(true);
                break;
            }
            case CLAN_TRANSFER:
                ClanData.setTransferResult(r);
                ClanData.setTransferReady(true);
                break;
            case CLAN_SUPPLY:
                ClanData.setSupplyResult(r, rb(), ri(), ri());
                ClanData.setSupplyResultReady(true);
                break;
            case CLAN_MESSAGES:
                ClanData.setMessageList(readStrings());
                ClanData.setMessageListReady(true);
                break;
            // ---- вещи (ItemMenu) ----
            case GIVE:
                ItemActionResults.setGiveResult(r);
                ItemActionResults.setGiveReady(true);
                break;
            case ENHANCE:
                ItemActionResults.setEnhanceResult(r, readItem());
                ItemActionResults.setEnhanceReady(true);
                break;
            case USE:
                ItemActionResults.setUseResult(r);
                ItemActionResults.setUseReady(true);
                break;
            case CHEST:
                ItemActionResults.setChestResult(r, readItem(), ri());
                ItemActionResults.setChestReady(true);
                break;
            // ---- бой ----
            case BATTLE_START: {
                BattleScreen bs = BattleScreen.getInstance();
                bs.battleKind = rb();
                bs.mapLayer = rb();
                n = rb() & 0xFF;
                bs.setups = new UnitSetup[n];
                for (int k = 0; k < n; k++) {
                    UnitSetup f = bs.setups[k] = new UnitSetup();
                    f.unitId = ri();
                    f.bodyType = rb();
                    f.bodyVariant = rb();
                    f.hp = rs();
                    f.side = rb();
                    f.refId = ri();
                    f.name = ru();
                    f.row = rb();
                    f.kind = rb();
                }
                bs.unitCount = (byte) n;
                GameState.changeState(5);
                break;
            }
            case BATTLE_ACTION: {
                BattleScreen bs = BattleScreen.getInstance();
                bs.retreatFlag = r;
                n = rb() & 0xFF;
                bs.pendingEffects = new UnitEffects[n];
                for (int k = 0; k < n; k++) {
                    UnitEffects g = bs.pendingEffects[k] = new UnitEffects();
                    g.unitId = rs();
                    g.count = rb();
                    g.parts = new UnitEffect[g.count & 0xFF];
                    for (int j = 0; j < g.parts.length; j++) {
                        UnitEffect c = g.parts[j] = new UnitEffect();
                        readEffects(c.effectTypes, c.signs, c.values);
                        c.displayMode = rb();
                        c.status = rb();
                        c.statusDuration = rb();
                        c.approach = rb();
                    }
                }
                n = rb() & 0xFF;
                bs.pendingActions = new PendingAction[n];
                for (int k = 0; k < n; k++) {
                    PendingAction a = bs.pendingActions[k] = new PendingAction();
                    a.actorId = rs();
                    a.kind = rb();
                    a.skillId = rs();
                    a.targets = new short[rb() & 0xFF];
                    a.results = new PendingAction.Result[a.targets.length];
                    for (int j = 0; j < a.targets.length; j++) {
                        a.targets[j] = rs();
                        PendingAction.Result c = a.results[j] = new PendingAction.Result();
                        readEffects(c.effectTypes, c.signs, c.values);
                        c.displayMode = rb();
                        c.status = rb();
                        c.statusDuration = rb();
                        c.approach = rb();
                    }
                }
                Fonts.frameCount = 0;
                bs.state = 7;
                break;
            }
            // ---- мир ----
            case MAP_RANKING: {
                n = rb() & 0xFF;
                byte[] ids = new byte[n];
                String[] names = new String[n];
                int[] wins = new int[n];
                short[] counts = new short[n];
                for (int k = 0; k < n; k++) {
                    ids[k] = rb();
                    names[k] = ru();
                    wins[k] = ri();
                    counts[k] = rs();
                }
                CardData.setEntryIds(ids);
                CardData.setEntryNames(names);
                CardData.setWinCounts(wins);
                CardData.setChallengeCounts(counts);
                CardData.setResultCode(r);
                CardData.setResponseReady(true);
                break;
            }
            case MAP_CHALLENGE:
            case MAP_BATTLE:
                CardData.setResultCode(r);
                CardData.setResponseReady(true);
                break;
            case MAP_REWARD:
                CardData.setReward(ri(), ri());
                CardData.setRewardItems(readItems());
                CardData.setResultCode(r);
                CardData.setResponseReady(true);
                break;
            case TRAVEL:
                AccessFlags.resultCode = r;
                AccessFlags.costType = rb();
                AccessFlags.amount = ri();
                AccessFlags.itemName = ru();
                AccessFlags.pending = true;
                break;
            case CITY_ENTRY:
                GameState2.setCityEntryResult(r);
                GameState2.setCityEntryReplied(true);
                break;
            case GAME_MODE:
                GameState2.setGameMode(rb());
                break;
            case SIEGE_JOIN:
                GameState2.setSiegeJoinResult(r);
                GameState2.setSiegeJoinGold(ri());
                GameState2.setSiegeJoinReplied(true);
                break;
            case FLAG_PLACE:
                PlayerData.getInstance().changeItem((short) 3295, rb());
                GameState2.setFlagPlaceResult(r);
                GameState2.setFlagPlaceReplied(true);
                break;
            case COLLECT:
                GameState2.setCollectResult(r);
                GameState2.setCollectIncome(ri());
                GameState2.setCollectReplied(true);
                break;
            case TOURNAMENT:
                WorldState.setDirection(r);
                WorldState.setScrollY(ri());
                WorldState.setScrollX(ri());
                WorldState.setZoom(ri());
                WorldState.setVisible(true);
                break;
            case BET:
                WorldState.setSelectedIndex(r);
                WorldState.setDirty(true);
                break;
            case TOURNAMENT_MENU: {
                n = rb() & 0xFF;
                WorldState.setPhase(r);
                WorldState.setAreaId((byte) n);
                if (r == 0) {
                    BuildingDef[] list = new BuildingDef[n];
                    for (int k = 0; k < n; k++) {
                        BuildingDef d = list[k] = new BuildingDef();
                        d.id = rb();
                        d.name = ru();
                        d.price = ri();
                        d.label = ru();
                        d.note = ru();
                        d.choices = new BetChoice[rb() & 0xFF];
                        for (int c = 0; c < d.choices.length; c++) {
                            BetChoice cn = d.choices[c] = new BetChoice();
                            cn.type = rb();
                            cn.title = ru();
                            cn.body = ru();
                        }
                    }
                    WorldState.setBuildingList(list);
                } else {
                    ShopItem[] list = new ShopItem[n];
                    for (int k = 0; k < n; k++) {
                        ShopItem s = list[k] = new ShopItem();
                        s.title = ru();
                        s.subtitle = ru();
                        s.price = ri();
                        s.quantity = ri();
                    }
                    WorldState.setNpcList(list);
                }
                WorldState.setReady(true);
                break;
            }
            // ---- чат, друзья, команда ----
            case CHAT:
                ChatLog.addMessage(rb(), ri(), ru(), ru(), rb(), ru());
                break;
            case FRIEND_LIST: {
                n = rb() & 0xFF;
                int[] ids = new int[n];
                String[] names = new String[n];
                byte[] types = new byte[n];
                short[] zones = new short[n];
                for (int k = 0; k < n; k++) {
                    ids[k] = ri();
                    names[k] = ru();
                    types[k] = rb();
                    zones[k] = rs();
                }
                ChoiceInput.setFriends(ids, names, types, zones);
                ChoiceInput.setFriendsLoaded(true);
                break;
            }
            case VIEW_PLAYER: {
                if (r != 0) {
                    GlobalState.setMode(r);
                    GlobalState.setPending(true);
                    break;
                }
                Item2[] list = readItems();
                GlobalState.setItemData(0, (byte) list.length, list);
                byte kind = rb();
                GlobalState.setSlot(kind);
                GlobalState.setStage(rb());
                GlobalState.setEgg(kind == 0 || kind == 1 ? readEgg() : null);
                GlobalState.setHatchedPet(kind >= 2 ? readPet() : null);
                GlobalState.setLevel(rb());
                GlobalState.setRank(rb());
                GlobalState.setMode(r);
                GlobalState.setPending(true);
                break;
            }
            case INVITE:
                Invitations.incomingKind = rb();
                Invitations.incomingId = ri();
                Invitations.incomingName = ru();
                break;
            case TEAM: {
                int captain = ri();
                n = rb() & 0xFF;
                int[] ids = new int[n];
                String[] names = new String[n];
                byte[] levels = new byte[n];
                for (int k = 0; k < n; k++) {
                    ids[k] = ri();
                    names[k] = ru();
                    levels[k] = rb();
                }
                TeamRoster.setIds(ids);
                TeamRoster.setNames(names);
                TeamRoster.setLevels(levels);
                TeamRoster.setRanks(new byte[n]);
                TeamRoster.setFlags(new byte[n]);
                TeamRoster.setCount((byte) n);
                TeamRoster.setCaptainId(captain);
                TeamRoster.setActive(n > 1);
                break;
            }
            case INVITE_ANSWER:
                Invitations.onAnswer(rb(), r == 0);
                break;
            // ---- вещи, NPC, магазины, рынок ----
            case STORAGE: {
                PlayerData pd = PlayerData.getInstance();
                Item2[] stored = readItems();
                for (int k = 0; k < pd.storage.length; k++) {
                    pd.storage[k] = k < stored.length ? stored[k] : null;
                }
                pd.storageCount = (byte) stored.length;
                CardData.setResult(r);
                CardData.setResultReady(true);
                break;
            }
            case REPAIR:
            case SELL:
                CardData.setResult(r);
                CardData.setResultReady(true);
                break;
            case SHOP_LIST:
                ShopData.setItems(readItems());
                ShopData.setListStatus(r);
                ShopData.setListReceived(true);
                break;
            case SHOP_BUY:
                ShopData.setPurchaseResult(r);
                ShopData.setPurchaseDone(true);
                break;
            case QSHOP_LIST:
                ShopData.setMoney(ri());
                ShopData.setItems(readItems());
                ShopData.setListStatus(r);
                ShopData.setListReceived(true);
                break;
            case QSHOP_BUY: {
                // После покупки ShopScreen2 сам вычитает цену из остатка; сервер задаёт его только при отказе.
                int money = ri();
                if (r != 0) {
                    ShopData.setMoney(money);
                }
                ShopData.setPurchaseResult(r);
                ShopData.setPurchaseDone(true);
                break;
            }
            case MARKET_PAGE:
            case MARKET_STORAGE: {
                n = rb() & 0xFF;
                Item2[] list = new Item2[n];
                int[] ids = new int[n];
                String[] owners = new String[n];
                int[] prices = new int[n];
                for (int k = 0; k < n; k++) {
                    list[k] = readItem();
                    ids[k] = ri();
                    owners[k] = ru();
                    prices[k] = ri();
                }
                ShopData.setItems(list);
                ShopData.setListings(ids, owners, prices);
                ShopData.setResult(r);
                ShopData.updated = true;
                ShopData.setReady(true);
                break;
            }
            case MARKET_SELL:
                if (r == 0) {
                    // Выставленная вещь уходит из рюкзака: слот и количество TradeScreen запомнил перед запросом.
                    PlayerData pd = PlayerData.getInstance();
                    pd.removeItem(TradeScreen.lastIndex, pd.items[TradeScreen.lastIndex].isStackable() ? TradeScreen.selectedCount : 0);
                }
                // fall through
            case MARKET_BUY:
                if (r == 0) {
                    applyMoney(ri());
                }
                // fall through
            case MARKET_WITHDRAW:
                ShopData.setResult(r);
                ShopData.setReady(true);
                break;
            case COMBINE:
                CardData.setCombineResult(r, readItem());
                CardData.setCombineResultReady(true);
                break;
            case SYNTHESIS:
                CardData.setSynthesisResult(r, readItem(), ri(), ri());
                CardData.setSynthesisResultReady(true);
                break;
            case UPGRADE_INFO: {
                n = rb() & 0xFF;
                byte[] levels = new byte[n];
                int[] costs = new int[n];
                for (int k = 0; k < n; k++) {
                    levels[k] = rb();
                    costs[k] = ri();
                }
                CardData.setUpgradeInfo(levels, costs);
                CardData.setUpgradeInfoReady(true);
                break;
            }
            case UPGRADE: {
                int money = ri();
                CardData.setUpgradeResult(r, money, readItem());
                CardData.setUpgradeResultReady(true);
                break;
            }
            case WASH:
                if (r == 0) {
                    readStats(PlayerData.getInstance().stats);
                    readStats(PlayerData.getInstance().activeStats);
                }
                ChoiceInput.setWashResult(r);
                break;
            case QUIZ: {
                n = rb() & 0xFF;
                QuizQuestion[] list = new QuizQuestion[n];
                for (int k = 0; k < n; k++) {
                    QuizQuestion q = list[k] = new QuizQuestion();
                    q.text = ru();
                    q.options = readStrings();
                    q.optionCount = (byte) q.options.length;
                }
                CardData.setQuizStart(r, list, ri(), ri());
                CardData.setQuizStartResponse(true);
                break;
            }
            case QUIZ_ANSWERS: {
                n = rb() & 0xFF;
                byte[] st = new byte[n];
                int[] exps = new int[n];
                int[] reps = new int[n];
                for (int k = 0; k < n; k++) {
                    st[k] = rb();
                    exps[k] = ri();
                    reps[k] = ri();
                }
                CardData.setAnswers(r, st, exps, reps, ri());
                CardData.setAnswerResponse(true);
                break;
            }
            case NPC_QUESTS: {
                n = rb() & 0xFF;
                short[] ids = new short[n];
                String[] titles = new String[n];
                QuestInfo[] infos = new QuestInfo[n];
                for (int k = 0; k < n; k++) {
                    ids[k] = rs();
                    titles[k] = ru();
                    QuestInfo q = infos[k] = new QuestInfo();
                    q.description = ru();
                    q.money = ri();
                    q.experience = ri();
                    q.rewards = readRewards();
                    q.choiceRewards = readRewards();
                }
                CardData.setQuests(ids, titles, infos);
                CardData.setQuestListReceived(true);
                break;
            }
            case QUEST_ACCEPT:
                CardData.setQuestResponseStatus(r);
                CardData.setQuestResponseReceived(true);
                break;
            case QUEST_LOG: {
                n = rb() & 0xFF;
                short[] ids = new short[n];
                String[] titles = new String[n];
                boolean[] done = new boolean[n];
                for (int k = 0; k < n; k++) {
                    ids[k] = rs();
                    titles[k] = ru();
                    done[k] = rz();
                }
                ChoiceInput.setQuests(ids, titles, done);
                break;
            }
            case QUEST_DETAIL:
                ChoiceInput.setQuestDescription(ru());
                break;
            case IMPORT:
                CardData.importLabel = ru();
                CardData.responseReady = true;
                break;
            case SKILL_LEVEL:
                PlayerData.getInstance().stats.skillPoints = rs();
                ChoiceInput.setSkillResult(r);
                break;
            case QDAYS_PENDING:
                ShopData.pendingKind = rb();
                ShopData.pendingDays = ri();
                ShopData.hasPending = true;
                break;
            case QDAYS_GRANT:
                ShopData.grantCode = r;
                ShopData.baseAmount = ri();
                ShopData.bonusAmount = ri();
                ShopData.days = ri();
                ShopData.hasGrant = true;
                break;
            case QDAYS_CLAIM:
                ShopData.resultCode = r;
                ShopData.consumption = ri();
                ShopData.remainder = ri();
                ShopData.hasResult = true;
                break;
            case WEDDING_CHECK: {
                n = rb() & 0xFF;
                byte[] ids = new byte[n];
                String[] names = new String[n];
                byte[] costs = new byte[n];
                for (int k = 0; k < n; k++) {
                    ids[k] = rb();
                    names[k] = ru();
                    costs[k] = rb();
                }
                GameState3.setStage(r);
                GameState3.setPlaceCount((byte) n);
                GameState3.setPlaceIds(ids);
                GameState3.setNames(names);
                GameState3.setPlaceCosts(costs);
                GameState3.setReady(true);
                break;
            }
            case WEDDING_ORDER:
                // WeddingMenu leaves its wait screen once the phase is above 0.
                GameState3.setPhase(rb());
                GameState3.setLoaded(true);
                break;
            case MARRIAGE:
                GameState3.setMode(rb());
                GameState3.setPlayerName(ru());
                PlayerData.getInstance().changeItem(rs(), rb());
                break;
            // ---- питомцы, рейтинг, сделка ----
            case PET_LIST: {
                n = rb() & 0xFF;
                byte[] kinds = new byte[n];
                PetEgg[] eggs = new PetEgg[n];
                HatchedPet[] pets = new HatchedPet[n];
                for (int k = 0; k < n; k++) {
                    kinds[k] = rb();
                    if (kinds[k] == 0 || kinds[k] == 1) {
                        eggs[k] = readEgg();
                    } else {
                        pets[k] = readPet();
                    }
                }
                Bag.setList((byte) n, kinds, eggs, pets, rb());
                break;
            }
            case PET_EVOLVE:
            case PET_BREED: {
                int money = ri();
                readReplyPet(r);
                Bag.setResult(r, money);
                break;
            }
            case PET_RELEASE:
                Bag.setResult(r, 0);
                break;
            case PET_IDENTIFY:
                readReplyPet(r);
                Bag.setDone(r);
                break;
            case PET_MEDICINE:
            case PET_LEARN:
                readReplyPet(r);
                Bag.setMed(r);
                break;
            case PET_FORMULA: {
                int money = ri();
                readReplyPet(r);
                Bag.setFeed(r, money);
                break;
            }
            case PET_NAME:
                Bag.setOutcome(r, rb(), ru());
                break;
            case PET_SHOP: {
                n = rb() & 0xFF;
                String[] names = new String[n];
                byte[] costs = new byte[n];
                for (int k = 0; k < n; k++) {
                    names[k] = ru();
                    costs[k] = rb();
                }
                PetShopData.setList((byte) n, names, costs);
                break;
            }
            case PET_BUY:
                PetShopData.setBuyResult(r);
                break;
            case TOP_LIST: {
                n = rb() & 0xFF;
                String[] names = new String[n];
                int[] values = new int[n];
                for (int k = 0; k < n; k++) {
                    names[k] = ru();
                    values[k] = ri();
                }
                Ranking.setEntries(names, values);
                Ranking.setOwnValue(ri());
                Ranking.setLoaded(true);
                break;
            }
            case TRADE_OFFER: {
                int gold = ri();
                Item2[] list = readItems();
                GlobalState.setItemData(gold, (byte) list.length, list);
                // TradeMenu: slot = petFlag (1 - питомец предложен), stage = его вид (< 2 яйцо).
                byte flag = rb();
                byte kind = rb();
                GlobalState.setSlot(flag);
                GlobalState.setStage(kind);
                GlobalState.setEgg(flag == 1 && (kind == 0 || kind == 1) ? readEgg() : null);
                GlobalState.setHatchedPet(flag == 1 && kind >= 2 ? readPet() : null);
                GlobalState.setPending(true);
                break;
            }
            case TRADE_REPLY:
                if (rb() == 0) {
                    GlobalState.setLevel(r);
                    GlobalState.setTradeDone(true);
                } else {
                    GlobalState.setMode(r);
                    GlobalState.setReady(true);
                }
                break;
            default:
                break;
        }
    }

    // PLAYER: i id, u name, b race, b class, b pk, s clanId.
    private static void readMonster(MonsterInfo m) throws Exception {
        m.id = rs();
        m.name = ru();
        m.maxHp = rs();
        m.maxMp = rs();
        m.gradeCount = rb();
        m.radius = rb();
        m.canCapture = rz();
        m.discount = rs();
        m.physicalDefense = rs();
        m.magicDefense = rs();
        m.critResist = rs();
        m.baseAttack = rs();
        m.magicPower = rs();
        m.accuracy = rs();
    }

    private static void readPlayer(GroupData g) throws Exception {
        int id = ri();
        String name = ru();
        byte race = rb();
        byte cls = rb();
        byte pk = rb();
        g.addMember(id, null, null, name, race, cls, rs(), "", pk, (byte) 0, (byte) 0);
    }

    // 3 действия: b type, b sign, s value.
    private static void readEffects(byte[] types, byte[] signs, short[] values) throws Exception {
        for (int k = 0; k < 3; k++) {
            types[k] = rb();
            signs[k] = rb();
            values[k] = rs();
        }
    }

    // 5 наград: s id, b count.
    private static Item2[] readRewards() throws Exception {
        Item2[] list = new Item2[5];
        for (int k = 0; k < 5; k++) {
            list[k] = new Item2();
            list[k].id = rs();
            list[k].count = rb();
        }
        return list;
    }

    // ---- вход ----
    public static void setUrl(String url) { ConfigStore.serverUrl = url; }
    public static void setEnabled(boolean on, int id) { NetworkSender.setEnabled(on, id); }
    public static void checkVersion() { u(CLIENT_VERSION); send(VERSION, 0); }
    public static void login(String phone, String password) { u(phone); u(password); send(LOGIN, 0); }
    public static void register(String phone, String password, int kind, int channel) { u(phone); u(password); b(kind); i(channel); send(REGISTER, 0); }
    public static void requestCharacterList(String phone) { u(phone); send(CHAR_LIST, 0); }
    public static void selectCharacter(int charId, String phone) { u(phone); send(SELECT_CHAR, charId); }
    public static void createCharacter(String phone, String nick, int race, int gender) { u(phone); u(nick); s(race); s(gender); send(CREATE_CHAR, 0); }
    public static void sendLeave(int id) { send(LEAVE, id); }
    // ---- мир, бой ----
    public static void sendBattleAction(int id, int action, int skill, int target, int layer) { b(action); s(skill); s(target); b(layer); send(BATTLE_ACTION, id); }
    public static void requestRanking(int id, int map) { i(map); send(MAP_RANKING, id); }
    public static void requestChallenge(int id, int map) { i(map); send(MAP_CHALLENGE, id); }
    public static void requestBattle(int id, int map) { i(map); send(MAP_BATTLE, id); }
    public static void requestReward(int id, int map) { i(map); send(MAP_REWARD, id); }
    public static void sendStage(int id, int attempt) { b(attempt); send(STAGE, id); }
    public static void sendTravel(int id, int target) { s(target); send(TRAVEL, id); }
    public static void sendPortal(int id, int x, int y) { i(x); i(y); send(PORTAL, id); }
    public static void sendDefeat(int id, int monster) { i(monster); send(DEFEAT, id); }
    public static void sendRecruit(int id, int hero, int zone, int pending) { i(hero); i(zone); s(pending); send(RECRUIT, id); }
    public static void sendHeroSpawn(int id, int zone, int pending) { i(zone); s(pending); send(HERO_SPAWN, id); }
    public static void requestCityEntry(int id) { send(CITY_ENTRY, id); }
    public static void sendSiegeJoin(int id) { send(SIEGE_JOIN, id); }
    public static void sendFlagPlace(int id, int count) { b(count); send(FLAG_PLACE, id); }
    public static void sendCollect(int id) { send(COLLECT, id); }
    public static void sendTournamentRequest(int id) { send(TOURNAMENT, id); }
    public static void sendBet(int id, int building, int option, int amount) { b(building); b(option); i(amount); send(BET, id); }
    public static void sendSelectOption(int id, int choice) { b(choice); send(TOURNAMENT_MENU, id); }
    // ---- чат, друзья, команда ----
    public static void sendChat(int id, int emote, String text, int type, int priv, int p6, String to) { b(emote); u(text); b(type); b(priv); i(p6); u(to); send(CHAT, id); }
    public static void sendOption(int id, int kind, int flags) { b(kind); b(flags); send(CHAT_OPTION, id); }
    public static void sendMenuChoice(int id, int choice) { b(choice); send(HELP_TEXT, id); }
    public static void sendFriendRequest(int id, String name) { u(name); send(ADD_FRIEND, id); }
    public static void sendFriendsList(int id) { send(FRIEND_LIST, id); }
    public static void sendRemoveFriend(int id, int friendId) { i(friendId); send(REMOVE_FRIEND, id); }
    public static void requestPlayerInfo(int id, int target) { i(target); send(VIEW_PLAYER, id); }
    public static void kickFromTeam(int id, int member) { i(member); send(TEAM_KICK, id); }
    public static void leaveTeam(int id) { send(TEAM_LEAVE, id); }
    public static void sendInvite(int id, int kind, int target, String name) { b(kind); i(target); u(name); send(INVITE, id); }
    public static void sendInviteAnswer(int id, int kind, int from, int answer) { b(kind); i(from); b(answer); send(INVITE_ANSWER, id); }
    // ---- клан ----
    public static void requestClanList(int id, int npc, int kind) { i(npc); b(kind); send(CLAN_LIST, id); }
    public static void requestClanInfo(int id, int npc, int clan) { i(npc); i(clan); send(CLAN_INFO, id); }
    public static void sendClanJoin(int id, int npc, int clan) { i(npc); i(clan); send(CLAN_JOIN, id); }
    public static void sendCreateClan(int id, int npc, String name) { i(npc); u(name); send(CLAN_CREATE, id); }
    public static void sendLeaveClan(int id, int npc) { i(npc); send(CLAN_LEAVE, id); }
    public static void sendDeleteClan(int id, int npc) { i(npc); send(CLAN_DELETE, id); }
    public static void requestClanNotice(int id) { send(CLAN_NOTICE, id); }
    public static void requestClanUpgrade(int id, int npc) { i(npc); send(CLAN_UPGRADE, id); }
    public static void sendClanNotice(int id, int npc, String text) { i(npc); u(text); send(CLAN_NOTICE_EDIT, id); }
    public static void requestClanMembers(int id) { send(CLAN_MEMBERS, id); }
    public static void confirmMemberList(int id) { send(CLAN_MEMBERS_SEEN, id); }
    public static void transferLeadership(int id, int npc, int target) { i(npc); i(target); send(CLAN_TRANSFER, id); }
    public static void kickFromClan(int id, int npc, int member) { i(npc); i(member); send(CLAN_KICK, id); }
    public static void sendModeratorChange(int id, int appoint, int npc, int target) { b(appoint); i(npc); i(target); send(CLAN_MODERATOR, id); }
    public static void sendClanSupply(int id, int npc, int slot, Item2 item) { i(npc); b(slot); item(item); send(CLAN_SUPPLY, id); }
    public static void sendSupport(int id, int npc, int target) { i(npc); i(target); send(CLAN_SUPPORT, id); }
    public static void requestMessages(int id) { send(CLAN_MESSAGES, id); }
    // ---- вещи, NPC, магазины, рынок ----
    public static void sendStorage(int id, int npc, int op, int slot, Item2 item) { i(npc); b(op); b(slot); item(item); send(STORAGE, id); }
    public static void sendGive(int id, int slot, Item2 item, int target) { b(slot); item(item); i(target); send(GIVE, id); }
    public static void sendEnhance(int id, int slot, int keySlot) { b(slot); b(keySlot); send(ENHANCE, id); }
    public static void sendUse(int id, int slot, int mode, Item2 item) { b(slot); b(mode); item(item); send(USE, id); }
    public static void sendOpenChest(int id, int boxSlot, Item2 box, int mode, int keySlot, Item2 key) { b(boxSlot); item(box); b(mode); b(keySlot); item(key); send(CHEST, id); }
    public static void sendRepair(int id, int npc, int mode, int where, int slot) { i(npc); b(mode); b(where); b(slot); send(REPAIR, id); }
    public static void sendSale(int id, int npc, int slot, Item2 item) { i(npc); b(slot); item(item); send(SELL, id); }
    public static void requestShopItems(int id, int npc) { i(npc); send(SHOP_LIST, id); }
    public static void sendPurchase(int id, int npc, int free, Item2 item) { i(npc); b(free); item(item); send(SHOP_BUY, id); }
    public static void requestShopList(int id, int category) { b(category); send(QSHOP_LIST, id); }
    public static void sendPurchase(int id, int category, Item2 item) { b(category); item(item); send(QSHOP_BUY, id); }
    public static void requestMarketPage(int id, int page) { b(page); send(MARKET_PAGE, id); }
    public static void requestStorage(int id) { send(MARKET_STORAGE, id); }
    public static void buyItem(int id, int listing, Item2 item) { i(listing); item(item); send(MARKET_BUY, id); }
    public static void withdrawItem(int id, int listing, Item2 item) { i(listing); item(item); send(MARKET_WITHDRAW, id); }
    public static void sellItem(int id, int slot, Item2 item, int price, int minutes) { b(slot); item(item); i(price); s(minutes); send(MARKET_SELL, id); }
    public static void sendCombine(int id, int npc, int slot1, Item2 a, int slot2, Item2 b) { i(npc); b(slot1); item(a); b(slot2); item(b); send(COMBINE, id); }
    public static void sendSynthesis(int id, int npc, byte[] slots, Item2[] items) { i(npc); items(slots, items); send(SYNTHESIS, id); }
    public static void requestUpgradeInfo(int id, int npc) { i(npc); send(UPGRADE_INFO, id); }
    public static void requestUpgrade(int id, int npc, int slot, Item2 item) { i(npc); b(slot); item(item); send(UPGRADE, id); }
    public static void sendWash(int id, int a, int b, int c, int mode) { b(a); b(b); b(c); b(mode); send(WASH, id); }
    public static void requestQuiz(int id, int npc, int quiz) { i(npc); b(quiz); send(QUIZ, id); }
    public static void sendAnswers(int id, int npc, int quiz, int count, byte[] answers) { i(npc); b(quiz); b(count); for (int k = 0; k < count; k++) b(answers[k]); send(QUIZ_ANSWERS, id); }
    public static void sendQuestListRequest(int id, int npc, int kind) { i(npc); b(kind); send(NPC_QUESTS, id); }
    public static void sendAcceptQuest(int id, int npc, int quest) { i(npc); s(quest); send(QUEST_ACCEPT, id); }
    public static void requestQuestLog(int id) { send(QUEST_LOG, id); }
    public static void requestQuestDetail(int id, int quest) { s(quest); send(QUEST_DETAIL, id); }
    public static void sendQuestGiveUp(int id, int quest) { s(quest); send(QUEST_GIVE_UP, id); }
    public static void sendImportRequest(int id, int npc) { i(npc); send(IMPORT, id); }
    public static void sendImportName(int id, int npc, String name) { i(npc); u(name); send(IMPORT_NAME, id); }
    public static void sendEquip(int id, int slot, int skill) { b(slot); s(skill); send(SKILL_EQUIP, id); }
    public static void sendSkillLevel(int id, int skill, int up) { s(skill); b(up); send(SKILL_LEVEL, id); }
    public static void sendPending(int id) { send(QDAYS_PENDING, id); }
    public static void sendGrant(int id) { send(QDAYS_GRANT, id); }
    public static void sendClaim(int id) { send(QDAYS_CLAIM, id); }
    public static void requestWeddingCheck(int id) { send(WEDDING_CHECK, id); }
    public static void sendWeddingOrder(int id, int option) { b(option); send(WEDDING_ORDER, id); }
    public static void divorce(int id) { send(DIVORCE, id); }
    // ---- питомцы, рейтинг, сделка ----
    public static void requestPetList(int id) { send(PET_LIST, id); }
    public static void sendEvolve(int id, int pet, byte[] slots, Item2[] items) { b(pet); items(slots, items); send(PET_EVOLVE, id); }
    public static void sendRelease(int id, int pet) { b(pet); send(PET_RELEASE, id); }
    public static void sendIdentify(int id, int pet) { b(pet); send(PET_IDENTIFY, id); }
    public static void sendMedicine(int id, int pet, int slot, Item2 item) { b(pet); b(slot); item(item); send(PET_MEDICINE, id); }
    public static void sendLearn(int id, int pet, int slot, Item2 item, int targetSlot, Item2 target) { b(pet); b(slot); item(item); b(targetSlot); item(target); send(PET_LEARN, id); }
    public static void sendFormulaStart(int id, int pet) { b(pet); send(PET_FORMULA, id); }
    public static void sendName(int id, int pet, String name) { b(pet); u(name); send(PET_NAME, id); }
    public static void sendBreed(int id, int pet1, int pet2, byte[] slots, Item2[] items, boolean bonus) { b(pet1); b(pet2); items(slots, items); b(bonus ? 1 : 0); send(PET_BREED, id); }
    public static void requestPetShop(int id) { send(PET_SHOP, id); }
    public static void requestBuyPet(int id, int index) { b(index); send(PET_BUY, id); }
    public static void requestTopPlayers(int id, int tab) { b(tab); send(TOP_LIST, id); }
    public static void sendTradeOffer(int id, int gold, int count, byte[] slots, Item2[] items, int petFlag, int petIndex, int petKind, PetEgg egg, HatchedPet pet) {
        i(gold); b(count); for (int k = 0; k < count; k++) { b(slots[k]); item(items[k]); } b(petFlag); b(petIndex); b(petKind); send(TRADE_OFFER, id);
    }
    public static void sendTradeReply(int id, int reply) { b(reply); send(TRADE_REPLY, id); }
}
