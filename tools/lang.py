"""Czech, Portuguese, Polish and Turkish texts of the menus, keyed by the English text that
gen_menu.py writes to menuNN_en.txb: TR[english] = (cz, pt, pl, tr). gen_menu.py fails and lists
the English texts that have no entry here.

Upper case A-Z only: the menu font's frame table (/mfont.fnd) has frames for codes 32..127 and no
accents, so diacritics are left out. Space at 5 px a character (4 px glyph + 1 px gap): title 35
characters, button label 28, option label and value 14, field label (NAME, CODE) 8, line 32.
Texts without letters (registers, numbers) and the team placeholders pass through unchanged.
"""
import re
import sys

reg = lambda n: "{\x01%c" % (n + 1)   # as in gen_menu.py
arg = lambda n: "{\x02%c" % (n + 1)
CODE = re.compile("\\{[\x01\x02].", re.S)
PLACEHOLDER = re.compile(r"NATION \d+|N\d\d")  # league 6 team names and short names

TR = {
    # titles and labels (screen 1)
    "MAIN MENU": ("HLAVNI MENU", "MENU PRINCIPAL", "MENU GLOWNE", "ANA MENU"),
    "OPTIONS": ("NASTAVENI", "OPCOES", "OPCJE", "AYARLAR"),
    "HELP": ("NAPOVEDA", "AJUDA", "POMOC", "YARDIM"),
    "ABOUT": ("O HRE", "SOBRE", "O GRZE", "HAKKINDA"),
    "FRIENDLY": ("PRATELSKY ZAPAS", "AMISTOSO", "MECZ TOWARZYSKI", "DOSTLUK MACI"),
    "QUICK MATCH": ("RYCHLY ZAPAS", "JOGO RAPIDO", "SZYBKI MECZ", "HIZLI MAC"),
    "SEASON": ("SEZONA", "TEMPORADA", "SEZON", "SEZON"),
    "NEW SEASON": ("NOVA SEZONA", "NOVA TEMPORADA", "NOWY SEZON", "YENI SEZON"),
    "CHALLENGE": ("VYZVA", "DESAFIO", "WYZWANIE", "MUCADELE"),
    "NEW CHALLENGE": ("NOVA VYZVA", "NOVO DESAFIO", "NOWE WYZWANIE", "YENI MUCADELE"),
    "TRAINING": ("TRENINK", "TREINO", "TRENING", "ANTRENMAN"),
    "EDIT TEAM": ("UPRAVIT TYM", "EDITAR EQUIPA", "EDYTUJ DRUZYNE", "TAKIMI DUZENLE"),
    "SQUAD": ("SOUPISKA", "PLANTEL", "SKLAD", "KADRO"),
    "TACTICS": ("TAKTIKA", "TATICAS", "TAKTYKA", "TAKTIK"),
    "SET PIECES": ("STANDARDNI SITUACE", "BOLAS PARADAS", "STALE FRAGMENTY", "DURAN TOPLAR"),
    "TABLE": ("TABULKA", "CLASSIFICACAO", "TABELA", "PUAN DURUMU"),
    "RESULTS": ("VYSLEDKY", "RESULTADOS", "WYNIKI", "SONUCLAR"),
    "NEXT MATCH": ("DALSI ZAPAS", "PROXIMO JOGO", "NASTEPNY MECZ", "SONRAKI MAC"),
    "FINAL TABLE": ("KONECNA TABULKA", "CLASSIFICACAO FINAL", "TABELA KONCOWA", "SON PUAN DURUMU"),
    "RECORDS": ("REKORDY", "RECORDES", "REKORDY", "REKORLAR"),
    "SAVED": ("ULOZENO", "GRAVADO", "ZAPISANO", "KAYDEDILDI"),
    "CONGRATULATIONS": ("GRATULUJEME", "PARABENS", "GRATULACJE", "TEBRIKLER"),
    "MORE GAMES": ("DALSI HRY", "MAIS JOGOS", "WIECEJ GIER", "DAHA FAZLA OYUN"),
    "ONLINE": ("ONLINE", "ONLINE", "ONLINE", "CEVRIMICI"),
    "REGISTER": ("REGISTRACE", "REGISTAR", "REJESTRACJA", "KAYIT OL"),
    "LOG IN": ("PRIHLASIT", "ENTRAR", "ZALOGUJ", "GIRIS YAP"),
    "ENTER CODE": ("ZADAT KOD", "INTRODUZIR CODIGO", "WPISZ KOD", "KOD GIR"),
    "CHOOSE A CODE": ("VYBERTE KOD", "ESCOLHA UM CODIGO", "WYBIERZ KOD", "BIR KOD SEC"),
    "UPLOAD RESULTS": ("ODESLAT VYSLEDKY", "ENVIAR RESULTADOS", "WYSLIJ WYNIKI", "SONUCLARI GONDER"),
    "PLEASE WAIT": ("CEKEJTE PROSIM", "AGUARDE", "PROSZE CZEKAC", "LUTFEN BEKLEYIN"),
    "RESULT": ("VYSLEDEK", "RESULTADO", "WYNIK", "SONUC"),
    "DONE": ("HOTOVO", "CONCLUIDO", "GOTOWE", "TAMAM"),
    "PRIVACY AND TERMS": ("SOUKROMI A PODMINKY", "PRIVACIDADE E TERMOS", "PRYWATNOSC I WARUNKI",
                          "GIZLILIK VE KOSULLAR"),
    "CANCELLED": ("ZRUSENO", "CANCELADO", "ANULOWANO", "IPTAL EDILDI"),
    "KICK OFF": ("VYKOP", "PONTAPE DE SAIDA", "ROZPOCZECIE", "BASLAMA VURUSU"),
    "MORE": ("DALSI", "MAIS", "WIECEJ", "DAHA FAZLA"),
    "EXIT": ("KONEC", "SAIR", "WYJSCIE", "CIKIS"),
    "SOUND": ("ZVUK", "SOM", "DZWIEK", "SES"),
    "VIBRATION": ("VIBRACE", "VIBRACAO", "WIBRACJE", "TITRESIM"),
    "LANGUAGE": ("JAZYK", "IDIOMA", "JEZYK", "DIL"),
    "LEVEL": ("UROVEN", "NIVEL", "POZIOM", "SEVIYE"),
    "BACK": ("ZPET", "VOLTAR", "WSTECZ", "GERI"),
    "START": ("START", "INICIAR", "START", "BASLA"),
    "PLAY": ("HRAT", "JOGAR", "GRAJ", "OYNA"),
    "LEAGUE": ("LIGA", "LIGA", "LIGA", "LIG"),
    "TEAM": ("TYM", "EQUIPA", "DRUZYNA", "TAKIM"),
    "OPP. LEAGUE": ("LIGA SOUPERE", "LIGA RIVAL", "LIGA RYWALA", "RAKIP LIG"),
    "OPPONENT": ("SOUPER", "ADVERSARIO", "RYWAL", "RAKIP"),
    "STATS": ("STATISTIKY", "ESTATISTICAS", "STATYSTYKI", "ISTATISTIK"),
    "SAVE": ("ULOZIT", "GRAVAR", "ZAPISZ", "KAYDET"),
    "CONTINUE": ("POKRACOVAT", "CONTINUAR", "DALEJ", "DEVAM"),
    "OK": ("OK", "OK", "OK", "TAMAM"),
    "LESSONS 1-5": ("LEKCE 1-5", "LICOES 1-5", "LEKCJE 1-5", "DERSLER 1-5"),
    "LESSONS 6-10": ("LEKCE 6-10", "LICOES 6-10", "LEKCJE 6-10", "DERSLER 6-10"),
    "TACTIC": ("TAKTIKA", "TATICA", "TAKTYKA", "TAKTIK"),
    "FORMATION": ("FORMACE", "FORMACAO", "USTAWIENIE", "DIZILIS"),
    "PENALTIES": ("PENALTY", "PENALTIS", "RZUTY KARNE", "PENALTILAR"),
    "FREE KICKS": ("VOLNE KOPY", "LIVRES", "RZUTY WOLNE", "SERBEST VURUS"),
    "CORNERS": ("ROHOVE KOPY", "CANTOS", "RZUTY ROZNE", "KORNERLER"),
    "CONTINUE MATCH": ("POKRACOVAT V ZAPASE", "CONTINUAR JOGO", "KONTYNUUJ MECZ", "MACA DEVAM ET"),
    "QUIT MATCH": ("UKONCIT ZAPAS", "SAIR DO JOGO", "ZAKONCZ MECZ", "MACTAN CIK"),
    "PRIVACY": ("SOUKROMI", "PRIVACIDADE", "PRYWATNOSC", "GIZLILIK"),
    "WAP SITE": ("WAP STRANKA", "SITE WAP", "STRONA WAP", "WAP SITESI"),
    "NAME": ("JMENO", "NOME", "NAZWA", "ISIM"),
    "CODE": ("KOD", "CODIGO", "KOD", "KOD"),
    "UPLOAD": ("ODESLAT", "ENVIAR", "WYSLIJ", "GONDER"),
    "BUY": ("KOUPIT", "COMPRAR", "KUP", "SATIN AL"),
    "MORE INFO": ("VICE INFORMACI", "MAIS INFO", "WIECEJ INFO", "DAHA FAZLA BILGI"),
    # option values; the languages keep their own names
    "OFF": ("VYP", "DESLIGADO", "WYL", "KAPALI"),
    "ON": ("ZAP", "LIGADO", "WL", "ACIK"),
    "ENGLISH": ("ENGLISH",) * 4,
    "CESKY": ("CESKY",) * 4,
    "PORTUGUES": ("PORTUGUES",) * 4,
    "POLSKI": ("POLSKI",) * 4,
    "TURKCE": ("TURKCE",) * 4,
    "FULL BOARD": ("CELE HRISTE", "CAMPO INTEIRO", "CALE BOISKO", "TAM SAHA"),
    "SIDE BOARD": ("BOCNI POHLED", "VISTA LATERAL", "WIDOK Z BOKU", "YAN GORUNUM"),
    "DEFENSIVE": ("OBRANNA", "DEFENSIVA", "DEFENSYWNA", "DEFANSIF"),
    "COUNTER": ("PROTIUTOK", "CONTRA-ATAQUE", "KONTRATAK", "KONTRA ATAK"),
    "BALANCED": ("VYVAZENA", "EQUILIBRADA", "ZROWNOWAZONA", "DENGELI"),
    "NORMAL": ("NORMALNI", "NORMAL", "NORMALNA", "NORMAL"),
    "ATTACKING": ("UTOCNA", "OFENSIVA", "OFENSYWNA", "HUCUM"),
    # help, about, challenge page, round, records
    "USE 2 4 6 8 OR THE ARROWS TO MOVE AND 5 OR FIRE TO SELECT. LEFT AND RIGHT CHANGE A VALUE.": (
        "POHYB: 2 4 6 8 NEBO SIPKY. VYBER: 5 NEBO STREDNI TLACITKO. VLEVO A VPRAVO MENI HODNOTU.",
        "USE 2 4 6 8 OU AS SETAS PARA MOVER E 5 OU O BOTAO CENTRAL PARA ESCOLHER. ESQUERDA E DIREITA "
        "MUDAM UM VALOR.",
        "RUCH: 2 4 6 8 LUB STRZALKI. WYBOR: 5 LUB SRODKOWY KLAWISZ. LEWO I PRAWO ZMIENIAJA WARTOSC.",
        "HAREKET: 2 4 6 8 VEYA OKLAR. SECIM: 5 VEYA ORTA TUS. SOL VE SAG BIR DEGERI DEGISTIRIR."),
    "VERSION " + reg(200) + "." + reg(201) + "." + reg(202):
        tuple(v + " " + reg(200) + "." + reg(201) + "." + reg(202) for v in ("VERZE", "VERSAO", "WERSJA", "SURUM")),
    "CHALLENGE " + reg(4): tuple(v + " " + reg(4) for v in ("VYZVA", "DESAFIO", "WYZWANIE", "MUCADELE")),
    arg(0) + " V " + arg(1): tuple(arg(0) + v + arg(1) for v in (" - ", " X ", " - ", " - ")),
    "MINUTE " + arg(2): tuple(v + " " + arg(2) for v in ("MINUTA", "MINUTO", "MINUTA", "DAKIKA")),
    "SCORE " + arg(3): tuple(v + " " + arg(3) for v in ("SKORE", "RESULTADO", "WYNIK", "SKOR")),
    "ROUND " + reg(100) + " OF " + reg(101): ("KOLO " + reg(100) + " Z " + reg(101),
                                             "JORNADA " + reg(100) + " DE " + reg(101),
                                             "KOLEJKA " + reg(100) + " Z " + reg(101),
                                             "HAFTA " + reg(100) + " / " + reg(101)),
    "MOST CONCEDED " + reg(0): tuple(v + reg(0) for v in ("NEJVICE OBDRZENYCH ", "MAIS GOLOS SOFRIDOS ",
                                                         "NAJWIECEJ STRACONYCH ", "EN COK YENILEN GOL ")),
    "MOST SCORED " + reg(2): tuple(v + reg(2) for v in ("NEJVICE VSTRELENYCH ", "MAIS GOLOS MARCADOS ",
                                                       "NAJWIECEJ STRZELONYCH ", "EN COK ATILAN GOL ")),
    "WORST DEFEAT " + reg(6) + "-" + reg(5): tuple(v + reg(6) + "-" + reg(5) for v in (
        "NEJVYSSI PORAZKA ", "PIOR DERROTA ", "NAJWYZSZA PORAZKA ", "EN AGIR YENILGI ")),
    "BIGGEST WIN " + reg(10) + "-" + reg(9): tuple(v + reg(10) + "-" + reg(9) for v in (
        "NEJVYSSI VYHRA ", "MAIOR VITORIA ", "NAJWYZSZE ZWYCIESTWO ", "EN BUYUK GALIBIYET ")),
    # online results and messages
    "REQUEST REFUSED": ("POZADAVEK ODMITNUT", "PEDIDO RECUSADO", "ZADANIE ODRZUCONE", "ISTEK REDDEDILDI"),
    "UNKNOWN NAME": ("NEZNAME JMENO", "NOME DESCONHECIDO", "NIEZNANA NAZWA", "BILINMEYEN ISIM"),
    "WRONG CODE": ("SPATNY KOD", "CODIGO ERRADO", "ZLY KOD", "YANLIS KOD"),
    "NAME TAKEN": ("JMENO OBSAZENO", "NOME JA USADO", "NAZWA ZAJETA", "ISIM ALINMIS"),
    "CODE ALREADY USED": ("KOD JIZ POUZIT", "CODIGO JA USADO", "KOD JUZ UZYTY", "KOD ZATEN KULLANILDI"),
    "SEASON SAVED": ("SEZONA ULOZENA", "TEMPORADA GRAVADA", "SEZON ZAPISANY", "SEZON KAYDEDILDI"),
    "INPUT CANCELLED": ("ZADANI ZRUSENO", "INTRODUCAO CANCELADA", "WPISYWANIE ANULOWANE", "GIRIS IPTAL EDILDI"),
    "REQUEST DONE": ("POZADAVEK VYRIZEN", "PEDIDO CONCLUIDO", "ZADANIE WYKONANE", "ISTEK TAMAMLANDI"),
    "CHAMPIONS!": ("MISTRI!", "CAMPEOES!", "MISTRZOWIE!", "SAMPIYONLAR!"),
    "NO LINK FOR THIS GAME": ("PRO TUTO HRU NENI ODKAZ", "SEM LIGACAO PARA ESTE JOGO", "BRAK LINKU DO TEJ GRY",
                              "BU OYUN ICIN BAGLANTI YOK"),
    "PRODUCT " + reg(11): tuple(v + " " + reg(11) for v in ("PRODUKT", "PRODUTO", "PRODUKT", "URUN")),
    # screen 2: first-run questions
    "ENABLE SOUND?": ("ZAPNOUT ZVUK?", "ATIVAR O SOM?", "WLACZYC DZWIEK?", "SES ACILSIN MI?"),
    "YES": ("ANO", "SIM", "TAK", "EVET"),
    "NO": ("NE", "NAO", "NIE", "HAYIR"),
    # screen 3: pause menu, periods, match texts
    "PAUSED": ("PAUZA", "PAUSA", "PAUZA", "DURAKLATILDI"),
    "HALF TIME": ("POLOCAS", "INTERVALO", "PRZERWA", "DEVRE ARASI"),
    "EXTRA TIME": ("PRODLOUZENI", "PROLONGAMENTO", "DOGRYWKA", "UZATMA"),
    "END OF EXTRA TIME": ("KONEC PRODLOUZENI", "FIM DO PROLONGAMENTO", "KONIEC DOGRYWKI", "UZATMA SONU"),
    "FULL TIME": ("KONEC ZAPASU", "FIM DO JOGO", "KONIEC MECZU", "MAC SONU"),
    "QUIT": ("UKONCIT", "SAIR", "WYJDZ", "CIKIS"),
    "SUBSTITUTIONS": ("STRIDANI", "SUBSTITUICOES", "ZMIANY", "OYUNCU DEGISIKLIGI"),
    "LOADING...": ("NACITANI...", "A CARREGAR...", "LADOWANIE...", "YUKLENIYOR..."),
    "GOAL": ("GOL", "GOLO", "GOL", "GOL"),
}
TR.update({"LEAGUE %d" % n: ("LIGA %d" % n, "LIGA %d" % n, "LIGA %d" % n, "LIG %d" % n) for n in range(1, 7)})
TR.update({"LESSON %d: FOLLOW THE ARROWS AND PRESS 5." % n: (
    "LEKCE %d: SLEDUJTE SIPKY A STISKNETE 5." % n, "LICAO %d: SIGA AS SETAS E PRIMA 5." % n,
    "LEKCJA %d: IDZ ZA STRZALKAMI I NACISNIJ 5." % n, "DERS %d: OKLARI IZLEYIN VE 5'E BASIN." % n)
    for n in range(1, 12)})
TR.update({"MESSAGE %d" % n: ("ZPRAVA %d" % n, "MENSAGEM %d" % n, "KOMUNIKAT %d" % n, "MESAJ %d" % n)
           for n in range(20)})
TR.update({"COMMENT %d" % n: ("KOMENTAR %d" % n, "COMENTARIO %d" % n, "KOMENTARZ %d" % n, "YORUM %d" % n)
           for n in range(13)})


def translated(texts, k):
    """The texts of language k (1 cz .. 4 tr); exits listing the English texts without an entry.
    Language 4 draws code 107 with the frame of 73 and code 73 from the (empty) sprite font
    (MenuScreen.measureLine), so the Turkish file writes each I as code 107."""
    passes = lambda e: not re.search("[A-Z]", CODE.sub("", e)) or PLACEHOLDER.fullmatch(e)
    missing = sorted({e for t in texts for e in t if e not in TR and not passes(e)})
    if missing:
        sys.exit("gen_menu.py: no translation in tools/lang.py for:\n  " + "\n  ".join(map(repr, missing)))
    out = [[TR[e][k - 1] if e in TR else e for e in t] for t in texts]
    swap_i = lambda e: re.sub(CODE.pattern + "|I", lambda m: "k" if m.group() == "I" else m.group(), e, flags=re.S)
    return [[swap_i(e) for e in t] for t in out] if k == 4 else out
