package com.example.apihealthapp;

public final class R {
  private R() {}
  public static final class anim {
    private anim() {}

    public static int bubble_appear = 2130771992;
  }
  public static final class array {
    private array() {}

    public static int countries_array = 2130903040;

    public static int report_reasons_array = 2130903041;

    public static int sex_options = 2130903042;
  }
  public static final class attr {
    private attr() {}

    public static int colorFondoSplash = 2130968832;

    public static int splashLogo = 2130969596;
  }
  public static final class color {
    private color() {}

    public static int acento_dorado = 2131099675;

    public static int acento_turquesa = 2131099676;

    public static int acento_verde = 2131099677;

    public static int admin_bg = 2131099678;

    public static int admin_danger = 2131099679;

    public static int admin_text = 2131099680;

    public static int aire_verde = 2131099681;

    public static int api_accent_color = 2131099684;

    public static int api_splash_bg = 2131099685;

    public static int black = 2131099690;

    public static int blanco_marfil = 2131099691;

    public static int borde_suave = 2131099692;

    public static int chart_air = 2131099707;

    public static int chart_poli = 2131099708;

    public static int chat_maia_bg = 2131099709;

    public static int chat_user_bg = 2131099710;

    public static int cian_tailwind = 2131099711;

    public static int clima_dia = 2131099712;

    public static int clima_noche = 2131099713;

    public static int colmena_border_fluor = 2131099714;

    public static int colmena_border_normal = 2131099715;

    public static int colorAccent = 2131099716;

    public static int fondo_principal = 2131099780;

    public static int fondo_secundario = 2131099781;

    public static int footer_bg_color = 2131099782;

    public static int gris_carbon = 2131099785;

    public static int gris_perla = 2131099786;

    public static int hum_alta = 2131099789;

    public static int hum_baja = 2131099790;

    public static int ic_launcher_background = 2131099791;

    public static int miel = 2131100391;

    public static int miel_dorado = 2131100392;

    public static int miel_oscura = 2131100393;

    public static int nav_color_activo = 2131100449;

    public static int nav_color_inactivo = 2131100450;

    public static int nav_inactive_color = 2131100451;

    public static int nav_ripple_color = 2131100452;

    public static int negro_grafito = 2131100453;

    public static int ondaswave = 2131100456;

    public static int presion_miel = 2131100457;

    public static int purple_200 = 2131100466;

    public static int purple_500 = 2131100467;

    public static int purple_700 = 2131100468;

    public static int selector_borde_colmena = 2131100475;

    public static int selector_nav_items = 2131100476;

    public static int selector_neon_border = 2131100477;

    public static int splash_wave_color = 2131100478;

    public static int superficie_elevada = 2131100479;

    public static int teal_200 = 2131100486;

    public static int teal_700 = 2131100487;

    public static int temp_calor = 2131100488;

    public static int temp_frio = 2131100489;

    public static int texto_claro = 2131100490;

    public static int texto_secundario_oscuro = 2131100491;

    public static int ui_accent = 2131100494;

    public static int ui_background = 2131100495;

    public static int ui_border = 2131100496;

    public static int ui_button_bg = 2131100497;

    public static int ui_button_text = 2131100498;

    public static int ui_card_bg = 2131100499;

    public static int ui_icon_tint = 2131100500;

    public static int ui_text_primary = 2131100501;

    public static int ui_text_secondary = 2131100502;

    public static int white = 2131100503;
  }
  public static final class drawable {
    private drawable() {}

    public static int apicola = 2131230840;

    public static int apoyo = 2131230841;

    public static int argentina = 2131230842;

    public static int avatar = 2131230843;

    public static int bg_bubble_maia = 2131230846;

    public static int bg_bubble_received = 2131230847;

    public static int bg_bubble_sent = 2131230848;

    public static int bg_bubble_user = 2131230849;

    public static int bg_card_forum = 2131230850;

    public static int bg_chat_input = 2131230851;

    public static int bg_fade_bottom = 2131230852;

    public static int bg_gradient_top_dark = 2131230853;

    public static int bg_halo_pulse = 2131230854;

    public static int bg_navbar_mask = 2131230855;

    public static int bg_pill_accent = 2131230856;

    public static int bg_rounded_white_transparent = 2131230857;

    public static int bg_selected_category = 2131230858;

    public static int bg_unread_dot = 2131230859;

    public static int bienvenido = 2131230860;

    public static int borrar = 2131230861;

    public static int bronce = 2131230862;

    public static int busqueda = 2131230871;

    public static int buzon = 2131230872;

    public static int camara = 2131230873;

    public static int chat = 2131230874;

    public static int chile = 2131230875;

    public static int cinco = 2131230876;

    public static int colombia = 2131230877;

    public static int contrato = 2131230897;

    public static int creador = 2131230898;

    public static int cuatro = 2131230899;

    public static int dashboard = 2131230900;

    public static int destacado = 2131230906;

    public static int diez = 2131230907;

    public static int dos = 2131230908;

    public static int dudas = 2131230909;

    public static int editar = 2131230910;

    public static int educ = 2131230911;

    public static int eeuu = 2131230912;

    public static int entrada = 2131230984;

    public static int enviar = 2131230985;

    public static int enviomaia = 2131230986;

    public static int espana = 2131230987;

    public static int feliz = 2131230988;

    public static int foro = 2131230989;

    public static int forum_24dp_e3e3e3_fill0_wght400_grad0_opsz24 = 2131230990;

    public static int general = 2131230991;

    public static int google = 2131230992;

    public static int hojuelas = 2131230995;

    public static int ic_apihealth_report = 2131230996;

    public static int ic_launcher_background = 2131231007;

    public static int ic_launcher_foreground = 2131231008;

    public static int ic_market_store = 2131231012;

    public static int ic_nav_admin = 2131231017;

    public static int ic_nav_edu = 2131231018;

    public static int ic_nav_forum = 2131231019;

    public static int ic_nav_home = 2131231020;

    public static int ic_nav_live = 2131231021;

    public static int ic_nav_maia = 2131231022;

    public static int ic_nav_profile = 2131231023;

    public static int ic_nav_subscriptions = 2131231024;

    public static int icon_admin = 2131231026;

    public static int icon_bee_black = 2131231027;

    public static int icon_bee_dark = 2131231028;

    public static int icon_bee_light = 2131231029;

    public static int icon_market = 2131231030;

    public static int icono_conectar = 2131231031;

    public static int iconopdf = 2131231032;

    public static int jalea = 2131231034;

    public static int lapiz = 2131231035;

    public static int logo_apihealth = 2131231036;

    public static int logo_apihealthblack = 2131231037;

    public static int logo_splash_selector = 2131231038;

    public static int logo_text_dark = 2131231039;

    public static int logo_text_white = 2131231040;

    public static int luna = 2131231041;

    public static int mas = 2131231053;

    public static int medalla = 2131231064;

    public static int mensaje = 2131231065;

    public static int mexico = 2131231066;

    public static int mosca = 2131231067;

    public static int mundo = 2131231105;

    public static int new_post = 2131231107;

    public static int noseguir = 2131231108;

    public static int nuevo = 2131231122;

    public static int oro = 2131231123;

    public static int outline_auto_awesome_motion_24 = 2131231124;

    public static int pegar = 2131231125;

    public static int peru = 2131231126;

    public static int pica = 2131231127;

    public static int placeholder_image = 2131231128;

    public static int plata = 2131231129;

    public static int playstore = 2131231130;

    public static int report = 2131231131;

    public static int rey = 2131231132;

    public static int salud = 2131231133;

    public static int seguir = 2131231134;

    public static int selector_category = 2131231135;

    public static int selector_nav_items = 2131231136;

    public static int smart_toy_24dp_e3e3e3_fill0_wght400_grad0_opsz24 = 2131231137;

    public static int splash_logo_selector = 2131231138;

    public static int titulo = 2131231140;

    public static int titulo_black = 2131231141;

    public static int tres = 2131231144;

    public static int trofeo = 2131231145;

    public static int tuerca = 2131231146;

    public static int unido = 2131231147;

    public static int uno = 2131231148;

    public static int usuario = 2131231149;

    public static int zangano = 2131231150;
  }
  public static final class id {
    private id() {}

    public static int appBarDetail = 2131296338;

    public static int badgeUnreadMessages = 2131296346;

    public static int bottomPaginationBar = 2131296354;

    public static int bottom_app_bar = 2131296355;

    public static int bottom_navigation = 2131296356;

    public static int bottom_wrapper = 2131296357;

    public static int btnAboutUs = 2131296362;

    public static int btnAcceptRules = 2131296363;

    public static int btnAdminMode = 2131296364;

    public static int btnAttachEvidence = 2131296365;

    public static int btnBack = 2131296366;

    public static int btnBackSettings = 2131296367;

    public static int btnCancelBadge = 2131296368;

    public static int btnCancelDelete = 2131296369;

    public static int btnCancelReply = 2131296370;

    public static int btnCancelReport = 2131296371;

    public static int btnCatAdmin = 2131296372;

    public static int btnCatDudas = 2131296373;

    public static int btnCatEnfermedades = 2131296374;

    public static int btnCatGeneral = 2131296375;

    public static int btnCatNuevas = 2131296376;

    public static int btnCatNuevosUser = 2131296377;

    public static int btnClearChat = 2131296378;

    public static int btnClose = 2131296379;

    public static int btnCloseApp = 2131296380;

    public static int btnCloseDialog = 2131296381;

    public static int btnCloseDialogMsg = 2131296382;

    public static int btnCloseTrophies = 2131296383;

    public static int btnCommentLayout = 2131296384;

    public static int btnConfirmBadge = 2131296385;

    public static int btnConfirmDelete = 2131296386;

    public static int btnContactAdmins = 2131296387;

    public static int btnContactDev = 2131296388;

    public static int btnDeclineRules = 2131296389;

    public static int btnDeleteAccount = 2131296390;

    public static int btnDeleteMessage = 2131296391;

    public static int btnDeletePost = 2131296392;

    public static int btnDeleteUser = 2131296393;

    public static int btnDialogRegistrar = 2131296394;

    public static int btnDislikeLayout = 2131296395;

    public static int btnEditRole = 2131296396;

    public static int btnEmojiToggle = 2131296397;

    public static int btnFollow = 2131296398;

    public static int btnFollowersAction = 2131296399;

    public static int btnGoToEdit = 2131296400;

    public static int btnGoogle = 2131296401;

    public static int btnHelpApp = 2131296402;

    public static int btnInbox = 2131296403;

    public static int btnLikeLayout = 2131296404;

    public static int btnLogin = 2131296405;

    public static int btnLogout = 2131296406;

    public static int btnMaiaCenter = 2131296407;

    public static int btnMessage = 2131296408;

    public static int btnNavInbox = 2131296409;

    public static int btnNavMarket = 2131296410;

    public static int btnNavProfile = 2131296411;

    public static int btnNextPage = 2131296412;

    public static int btnOpenPdf = 2131296413;

    public static int btnPickImage = 2131296414;

    public static int btnPlayStore = 2131296415;

    public static int btnPostComment = 2131296416;

    public static int btnPrevPage = 2131296417;

    public static int btnPrivacy = 2131296418;

    public static int btnProfileSync = 2131296419;

    public static int btnPublishEdu = 2131296420;

    public static int btnPublishPost = 2131296421;

    public static int btnReadMore = 2131296422;

    public static int btnReportUser = 2131296423;

    public static int btnSaveProfile = 2131296424;

    public static int btnScan = 2131296425;

    public static int btnSearchUsers = 2131296426;

    public static int btnSend = 2131296427;

    public static int btnSendLive = 2131296428;

    public static int btnSendProfileMsg = 2131296429;

    public static int btnSendReply = 2131296430;

    public static int btnSettingsGear = 2131296431;

    public static int btnShareError = 2131296432;

    public static int btnSubmitReport = 2131296433;

    public static int btnSubscribe = 2131296434;

    public static int btnTerms = 2131296435;

    public static int btnTrophyAction = 2131296436;

    public static int btnViewAllGallery = 2131296437;

    public static int btnViewAllReports = 2131296438;

    public static int btnWebStore = 2131296439;

    public static int bubble_container = 2131296440;

    public static int cardCenterContainer = 2131296445;

    public static int cardChatAvatar = 2131296446;

    public static int cardEditProfileAvatar = 2131296447;

    public static int cardHeader = 2131296448;

    public static int cardHeaderReports = 2131296449;

    public static int cbTerminos = 2131296451;

    public static int containerPills = 2131296476;

    public static int cvStatusFooter = 2131296489;

    public static int eduHeaderCard = 2131296528;

    public static int etAboutMe = 2131296540;

    public static int etAddress = 2131296541;

    public static int etDialogDireccion = 2131296542;

    public static int etDialogRut = 2131296543;

    public static int etDialogUsername = 2131296544;

    public static int etEduContent = 2131296545;

    public static int etEduIntro = 2131296546;

    public static int etEduTitle = 2131296547;

    public static int etFullName = 2131296548;

    public static int etLiveMessage = 2131296549;

    public static int etMessage = 2131296550;

    public static int etNewComment = 2131296551;

    public static int etPass = 2131296552;

    public static int etPhone = 2131296553;

    public static int etPostContent = 2131296554;

    public static int etPostTitle = 2131296555;

    public static int etProfession = 2131296556;

    public static int etProfileMessage = 2131296557;

    public static int etPublicEmail = 2131296558;

    public static int etPublicPhone = 2131296559;

    public static int etReplyText = 2131296560;

    public static int etReportDetails = 2131296561;

    public static int etRut = 2131296562;

    public static int etSearchUser = 2131296563;

    public static int etUser = 2131296564;

    public static int fabActionDetail = 2131296568;

    public static int fabCreateEdu = 2131296569;

    public static int fabCreatePost = 2131296570;

    public static int fabEditAvatar = 2131296571;

    public static int filterBar = 2131296577;

    public static int flexTrophiesContainer = 2131296584;

    public static int fragment_container = 2131296590;

    public static int generativeSplash = 2131296594;

    public static int headerContainer = 2131296604;

    public static int headerReports = 2131296605;

    public static int iconAir = 2131296614;

    public static int imgArticle = 2131296621;

    public static int imgAuthorBadge = 2131296622;

    public static int imgAvatar = 2131296623;

    public static int imgAvatarMaia = 2131296624;

    public static int imgAvatarUser = 2131296625;

    public static int imgBackground = 2131296626;

    public static int imgChatAvatar = 2131296627;

    public static int imgConfirmBadge = 2131296628;

    public static int imgCountryBackground = 2131296629;

    public static int imgFeaturedBadge = 2131296630;

    public static int imgFollowerAvatar = 2131296631;

    public static int imgLogo = 2131296632;

    public static int imgLogoNavbar = 2131296633;

    public static int imgLogoSplash = 2131296634;

    public static int imgPost = 2131296635;

    public static int imgPreview = 2131296636;

    public static int imgProfileAvatar = 2131296637;

    public static int imgReportEvidence = 2131296638;

    public static int imgSenderAvatar = 2131296639;

    public static int imgTitleNavbar = 2131296640;

    public static int inputContainer = 2131296645;

    public static int ivDetailImage = 2131296651;

    public static int ivFullScreen = 2131296652;

    public static int ivGalleryImage = 2131296653;

    public static int layoutApiBeeInfoBody = 2131296658;

    public static int layoutApiBeeInfoHeader = 2131296659;

    public static int layoutFollowersClick = 2131296660;

    public static int layoutNavInbox = 2131296661;

    public static int layoutRegionChile = 2131296662;

    public static int layoutRegionRow = 2131296663;

    public static int layoutRegister = 2131296664;

    public static int layoutTransfer = 2131296665;

    public static int layoutVitrinaBadge = 2131296666;

    public static int layout_receive = 2131296667;

    public static int layout_sent = 2131296668;

    public static int lineChartRealTime = 2131296675;

    public static int liveHeaderCard = 2131296679;

    public static int liveInputContainer = 2131296680;

    public static int maiaHeaderCard = 2131296682;

    public static int miniSparklineChart = 2131296711;

    public static int nav_dashboard = 2131296743;

    public static int nav_edu = 2131296744;

    public static int nav_forum = 2131296745;

    public static int nav_live_chat = 2131296746;

    public static int nav_placeholder = 2131296747;

    public static int opcAbout = 2131296770;

    public static int opcAdmin = 2131296771;

    public static int opcDelete = 2131296772;

    public static int opcDev = 2131296773;

    public static int opcHelp = 2131296774;

    public static int opcPrivacy = 2131296775;

    public static int opcTerms = 2131296776;

    public static int pbFollowers = 2131296803;

    public static int pbSearch = 2131296804;

    public static int progressTransfer = 2131296812;

    public static int recyclerChat = 2131296818;

    public static int recyclerComments = 2131296819;

    public static int recyclerDevices = 2131296820;

    public static int recyclerEdu = 2131296821;

    public static int recyclerForum = 2131296822;

    public static int recyclerFullGallery = 2131296823;

    public static int recyclerFullReports = 2131296824;

    public static int recyclerLiveChat = 2131296825;

    public static int recyclerMiniGallery = 2131296826;

    public static int recyclerPlans = 2131296827;

    public static int recyclerReports = 2131296828;

    public static int recyclerUsers = 2131296829;

    public static int reportIcon = 2131296831;

    public static int rootSplash = 2131296839;

    public static int rvChatHistory = 2131296844;

    public static int rvFollowers = 2131296845;

    public static int rvInbox = 2131296846;

    public static int rvSearchResults = 2131296847;

    public static int spinnerCountry = 2131296892;

    public static int spinnerDeleteReason = 2131296893;

    public static int spinnerRegion = 2131296894;

    public static int spinnerReportReason = 2131296895;

    public static int spinnerSex = 2131296896;

    public static int text_message = 2131296943;

    public static int text_receive = 2131296944;

    public static int text_sent = 2131296945;

    public static int toolbarDetail = 2131296957;

    public static int topNavbar = 2131296959;

    public static int tvAboutMe = 2131296973;

    public static int tvAge = 2131296974;

    public static int tvAir = 2131296975;

    public static int tvAmbientTemp = 2131296976;

    public static int tvApiBeeInfoArrow = 2131296977;

    public static int tvAuthor = 2131296978;

    public static int tvBirthDate = 2131296979;

    public static int tvCommentBody = 2131296980;

    public static int tvCommentCount = 2131296981;

    public static int tvCommentUser = 2131296982;

    public static int tvConfirmBadgeMessage = 2131296983;

    public static int tvCycleName = 2131296984;

    public static int tvDate = 2131296985;

    public static int tvDeleteMessage = 2131296986;

    public static int tvDetailAuthor = 2131296987;

    public static int tvDetailCategory = 2131296988;

    public static int tvDetailContent = 2131296989;

    public static int tvDetailTitle = 2131296990;

    public static int tvDiagnosisBody = 2131296991;

    public static int tvDialogCategory = 2131296992;

    public static int tvDialogTitle = 2131296993;

    public static int tvDislikeCount = 2131296994;

    public static int tvDragHint = 2131296995;

    public static int tvEmptyInbox = 2131296996;

    public static int tvErrorLog = 2131296997;

    public static int tvFeaturedBadgeText = 2131296998;

    public static int tvFlagEmoji = 2131296999;

    public static int tvFollowerFlag = 2131297000;

    public static int tvFollowerName = 2131297001;

    public static int tvFollowerUsername = 2131297002;

    public static int tvFollowersCount = 2131297003;

    public static int tvFollowersSubtitle = 2131297004;

    public static int tvFollowersTitle = 2131297005;

    public static int tvForgotPassword = 2131297006;

    public static int tvFullTitle = 2131297007;

    public static int tvHiveLimit = 2131297008;

    public static int tvHum = 2131297009;

    public static int tvIntro = 2131297010;

    public static int tvLat = 2131297011;

    public static int tvLevelCount = 2131297012;

    public static int tvLikeCount = 2131297013;

    public static int tvLog = 2131297014;

    public static int tvLogAir = 2131297015;

    public static int tvLogHum = 2131297016;

    public static int tvLogTemp = 2131297017;

    public static int tvLon = 2131297018;

    public static int tvMessageDate = 2131297019;

    public static int tvNoAccount = 2131297020;

    public static int tvNoResults = 2131297021;

    public static int tvOr = 2131297022;

    public static int tvPageIndicator = 2131297023;

    public static int tvPlanName = 2131297024;

    public static int tvPlanPrice = 2131297025;

    public static int tvPolinization = 2131297026;

    public static int tvPolinizationStatus = 2131297027;

    public static int tvPostContent = 2131297028;

    public static int tvPostTitle = 2131297029;

    public static int tvPostsCount = 2131297030;

    public static int tvPressure = 2131297031;

    public static int tvProfession = 2131297032;

    public static int tvPublicEmail = 2131297033;

    public static int tvPublicName = 2131297034;

    public static int tvPublicPhone = 2131297035;

    public static int tvRegion = 2131297036;

    public static int tvReplyHeader = 2131297037;

    public static int tvReportDate = 2131297038;

    public static int tvReportTitle = 2131297039;

    public static int tvRiskBadge = 2131297040;

    public static int tvRole = 2131297041;

    public static int tvSenderName = 2131297042;

    public static int tvSenderNameReceive = 2131297043;

    public static int tvSex = 2131297044;

    public static int tvStatus = 2131297045;

    public static int tvSubtitle = 2131297046;

    public static int tvTemp = 2131297047;

    public static int tvTerminosLink = 2131297048;

    public static int tvTimeOfDay = 2131297049;

    public static int tvTitle = 2131297050;

    public static int tvTotalCount = 2131297051;

    public static int tvTransferStatus = 2131297052;

    public static int tvTrophiesSubtitle = 2131297053;

    public static int tvTrophiesTitle = 2131297054;

    public static int tvUserNameChat = 2131297055;

    public static int tvUsername = 2131297056;

    public static int tvUsernameProfile = 2131297057;

    public static int tvVarroaCount = 2131297058;

    public static int tvWeatherState = 2131297059;

    public static int tvWelcome = 2131297060;

    public static int viewLogoHalo = 2131297067;

    public static int viewMaiaHalo = 2131297068;

    public static int viewUnreadIndicator = 2131297069;
  }
  public static final class layout {
    private layout() {}

    public static int activity_crash = 2131492892;

    public static int activity_dashboard_container = 2131492893;

    public static int activity_edit_profile = 2131492894;

    public static int activity_full_gallery = 2131492895;

    public static int activity_full_reports = 2131492896;

    public static int activity_maia_chat = 2131492897;

    public static int activity_main = 2131492898;

    public static int activity_settings = 2131492899;

    public static int activity_splash = 2131492900;

    public static int bottom_sheet_settings = 2131492901;

    public static int dialog_bee_result = 2131492918;

    public static int dialog_chat_rules = 2131492919;

    public static int dialog_completar_registro = 2131492920;

    public static int dialog_confirm_badge = 2131492921;

    public static int dialog_confirm_delete = 2131492922;

    public static int dialog_create_edu = 2131492923;

    public static int dialog_create_post = 2131492924;

    public static int dialog_delete_account = 2131492925;

    public static int dialog_edu_detail = 2131492926;

    public static int dialog_followers_list = 2131492927;

    public static int dialog_fullscreen_image = 2131492928;

    public static int dialog_reply_message = 2131492929;

    public static int dialog_report_user = 2131492930;

    public static int dialog_search_users = 2131492931;

    public static int dialog_send_message_profile = 2131492932;

    public static int dialog_user_trophies = 2131492933;

    public static int fragment_admin = 2131492941;

    public static int fragment_chat_live = 2131492942;

    public static int fragment_dashboard = 2131492943;

    public static int fragment_edu = 2131492944;

    public static int fragment_forum = 2131492945;

    public static int fragment_inbox = 2131492946;

    public static int fragment_maia = 2131492947;

    public static int fragment_market = 2131492948;

    public static int fragment_planes = 2131492949;

    public static int fragment_profile = 2131492950;

    public static int fragment_sync = 2131492951;

    public static int item_chat_bubble = 2131492954;

    public static int item_comment = 2131492955;

    public static int item_edu = 2131492956;

    public static int item_follower = 2131492957;

    public static int item_forum_post = 2131492958;

    public static int item_gallery_image = 2131492959;

    public static int item_inbox_message = 2131492960;

    public static int item_log_data = 2131492961;

    public static int item_message = 2131492962;

    public static int item_mini_image = 2131492963;

    public static int item_plan = 2131492964;

    public static int item_report = 2131492965;

    public static int item_report_card = 2131492966;

    public static int item_user_admin = 2131492967;

    public static int layout_comments_sheet = 2131492968;
  }
  public static final class menu {
    private menu() {}

    public static int bottom_nav_menu = 2131623936;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;

    public static int ic_launcher_foreground = 2131689473;

    public static int ic_launcher_round = 2131689474;
  }
  public static final class raw {
    private raw() {}

    public static int bee_buzz = 2131820544;

    public static int notificacionmaia = 2131820546;

    public static int zumbido = 2131820547;
  }
  public static final class string {
    private string() {}

    public static int app_name = 2131886108;

    public static int default_web_client_id = 2131886145;

    public static int gcm_defaultSenderId = 2131886156;

    public static int google_api_key = 2131886157;

    public static int google_app_id = 2131886158;

    public static int google_crash_reporting_api_key = 2131886159;

    public static int google_storage_bucket = 2131886160;

    public static int project_id = 2131886269;
  }
  public static final class style {
    private style() {}

    public static int BottomSheetDialogTransparente = 2131951903;

    public static int CardApiHealth = 2131951904;

    public static int CircleImage = 2131951908;

    public static int EstiloContenedorTransparente = 2131951909;

    public static int Theme_ApiHealthApp = 2131952143;

    public static int Theme_ApiHealthApp_FullScreen = 2131952144;
  }
  public static final class xml {
    private xml() {}

    public static int backup_rules = 2132082688;

    public static int data_extraction_rules = 2132082689;

    public static int provider_paths = 2132082690;
  }
}
