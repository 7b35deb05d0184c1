/*
 * Defines the fixed numbers and lookup tables for user-contributed points of interest: activity
 * request and result codes, 0-based item indices for each category, a second numbering made of
 * FEATURE_ and CODE_ pairs, and six maps filled once by the static initializer. The category,
 * code, iconLayout and titleLayout maps are all keyed by the same set of R.id view ids. One
 * selected id therefore yields a category number, an item index within that category, a drawable
 * and a title string. The layouts and layoutForCategory maps instead take plain int keys and
 * return a layout resource id. Nothing in the shown code converts between the 0-based indices and
 * the FEATURE_/CODE_ pairs, so a stored number has to be read in the scheme it was written in.
 */
package it.brinotor.quickInfo.ugc;

import it.brinotor.resources.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members and a static initializer, so none of it needs an instance. Every short
 * and int field here is a compile-time constant, and the aliases built from another constant are
 * too. Classes that read one get the value copied in when they are compiled, so changing a value
 * here means recompiling those readers. Reading such a constant from elsewhere also does not run
 * the static block. Only touching a map field or calling haveMultipleDetails starts class
 * initialization.
 */
public class UgcConstants {

    //activity request and result codes
    public static final int UPLOAD_FAIL_DUE_AUTH = 16469;
    /**
     * All values in this block differ from one another and from REQUEST_UGC, the RESULT_ values
     * and POI_RESULT. A caller comparing a returned code against these names therefore matches at
     * most one of them. A new code must avoid every number already taken here, or two outcomes can
     * no longer be told apart.
     */
    public static final int REQUEST_RESULT = 16464;
    public static final int RESULT_CANCELLED = 16465;
    public static final int REPORT_ABUSE_NOT_OK = 16467;
    public static final int REPORT_ABUSE_OK = 16466;
    public static final int REPORT_ABUSE_ASKED = 16724;
    /**
     * REQUEST_UGC and the five RESULT_ values form an unbroken run from 40 to 45, one apart. This
     * keeps them clear of the five-digit codes above.
     */
    public static final int REQUEST_UGC = 40;
    public static final int RESULT_EDITED    = 41;
    public static final int RESULT_MOVE      = 42;
    public static final int RESULT_ADD       = 43;
    public static final int RESULT_DELETE    = 44;
    public static final int RESULT_UNDELETE  = 45;

    /**
     * This value, 4128, sits outside both the five-digit group and the 40 to 45 run, so it
     * collides with neither.
     */
    public static final int POI_RESULT = 4128;

    //Main categories (0-8)
    public static final short GENERICINFO_CI=0;
    /**
     * These are the numbers the category map returns for marine view ids: generic 0, seabed
     * materials 1, rocks and wrecks 2, buoys 3, beacons 4, lights 5, shops 6, ports 7 and
     * anchorage 8. The map writes literal casts rather than these names, so renumbering a constant
     * here does not change what the map stores.
     */
    public static final short COMPOSITIONOFSEABED_CI=1;
    public static final short ROCKWRECKOBSTRUCTION_CI=2;
    public static final short BUOYS_CI=3;
    public static final short BEACONSANDSIGNS_CI=4;
    public static final short LIGHTS_CI=5;
    public static final short SHOPANDREPAIRS_CI=6;
    public static final short PORTSANDMARINAS_CI=7;
    public static final short ANCHORAGESMOORING_CI=8;

    //category 0 - generic_info
    public static final short TEXTNOTE=0;
    /**
     * Declaration order is not numeric order here: WATERTURBULENCEE is 4 but is listed second. The
     * code map matches these values for the generic-info ids, for instance
     * ugc_genericInfoFishingSpot gives 1 and ugc_genericInfoWaterAccess gives 6. Lockers,
     * MountainPeakk and GenericInfoo (7, 8, 9) appear there only through the mountain ids
     * ugc_lockers, ugc_mountain_peak and ugc_generic_info, all in category 0.
     */
    public static final short WATERTURBULENCEE=4;
    public static final short FISHINGSPOTT=1;
    public static final short DIVINGSPOTT=2;
    public static final short SOUNDING_=3;
    public static final short TRAILHEAD=5;
    public static final short WATERACCESS=6;
    public static final short Lockers=7;
    public static final short MountainPeakk=8;
    public static final short GenericInfoo=9;

    //category 1 - composition_of_seabed
    public static final short MUD=0;
    /**
     * These indices run 0 to 13 without gaps. They equal the code map values for the seabed
     * material ids in the same order, from ugc_seabedMud at 0 to ugc_seabedWeedKelp at 13. They
     * differ from the CODE_SEABED_ values further down, where mud is 1 and weed-kelp is 0, so the
     * two schemes cannot be mixed.
     */
    public static final short CLAY=1;
    public static final short SILT=2;
    public static final short SAND=3;
    public static final short STONE=4;
    public static final short GRAVEL=5;
    public static final short PEBBLES=6;
    public static final short COBBLES=7;
    public static final short ROCK=8;
    public static final short LAVA=9;
    public static final short CORAL=10;
    public static final short SHELLS=11;
    public static final short BOULDER=12;
    public static final short WEEDKELP=13;

    //category 2 - rock_wreck_obstruction
    public static final short ALWAYSDRYY=0;
    /**
     * The code map gives the rock-wreck ids these same numbers.
     * ugc_rockWreckObstructionWreckNonDangerous gives 4 and ugc_rockWreckObstructionWreckDangerous
     * gives 5, matching NONDANGEROUSWRECKK and DANGEROUSWRECKK even though those two are declared
     * in the opposite order. PYLONORBRIDGESUPPORTORT (9) and FISHINGFACILITYY (8) are likewise
     * swapped in declaration only.
     */
    public static final short COVERSANDUNCOVERSRS=1;
    public static final short ALWAYSUNDERWATERSUBMERGEDED=2;
    public static final short OBSTRUCTION=3;
    public static final short DANGEROUSWRECKK=5;
    public static final short NONDANGEROUSWRECKK=4;
    public static final short WRECKEMERGING=6;
    public static final short OFFSHOREPLATFORMM=7;
    public static final short PYLONORBRIDGESUPPORTORT=9;
    public static final short FISHINGFACILITYY=8;
    public static final short GATE=10;
    public static final short DAM=11;

    //category 3 - buoys
    public static final short GREENCAN=0;
    /**
     * These are buoy indices 0 to 13, and the code map follows them for the buoy ids.
     * ugc_buoysKeepSouth yields the pair (3, 8) and ugc_buoysKeepEast yields (3, 7). The cardinal
     * buoys are numbered north 6, east 7, south 8, west 9 in this scheme. The CODE_BUOYS_KEEP*
     * values use a different order, with south 1 and north 2.
     */
    public static final short REDCONICAL=1;
    public static final short GREENREDCAN=2;
    public static final short REDGREENCONICAL=3;
    public static final short GREENREDGREENCAN=4;
    public static final short REDGREENREDCONICAL=5;
    public static final short KEEPNORTH=6;
    public static final short KEEPEAST=7;
    public static final short KEEPSOUTH=8;
    public static final short KEEPWEST=9;
    public static final short BLACKREDBLACKPILLARLAR=10;
    public static final short REDWHITEPILLARAR=11;
    public static final short YELLOWSPAR=12;
    public static final short MOORINGWARPINGFACILITYY=13;

    //category 4 - beacons_and_signs
    public static final short GREENPILEBEACONON=0;
    /**
     * The code map gives each beacon id the same number as the buoy id of the same pattern, from
     * lateral 0 through safe water 11 and special purpose 12. Only the category number, 4 instead
     * of 3, tells a beacon from a buoy with the same index. Index 13 is reached through
     * ugc_beaconsDistanceMark, where the buoys use 13 for ugc_buoysMooringBuoy.
     */
    public static final short REDPILEBEACONON=1;
    public static final short GREENREDPILEBEACONCON=2;
    public static final short REDGREENPILEBEACONCON=3;
    public static final short GREENREDGREENPILEBEACONACON=4;
    public static final short REDGREENREDPILEBEACONACON=5;
    public static final short KEEPNORTHBEACON=6;
    public static final short KEEPEASTBEACON=7;
    public static final short KEEPSOUTHBEACON=8;
    public static final short KEEPWESTBEACON=9;
    public static final short BLACKREDBLACKPILEBEACONACON=10;
    public static final short REDWHITEPILEBEACONCON=11;
    public static final short BLACKPILEBEACONON=12;
    public static final short DISTANCEMARKK=13;

    //category 5 - lights
    public static final short RED=0;
    /**
     * The code map uses these values for the light ids: red 0, green 1, yellow 2, white 3, float 5
     * and vessel 6. ugc_lightsAnyOtherColor gets 4, the value named MAGENTA here. The CODE_LIGHTS_
     * values further down number the same colours differently; red, for example, is 3 there.
     */
    public static final short GREEN=1;
    public static final short YELLOW=2;
    public static final short WHITE=3;
    public static final short MAGENTA=4;
    public static final short LIGHTFLOATT=5;
    public static final short LIGHTVESSELL=6;

    //category 6 - shop_and_repairs
    public static final short RESTAURANT=0;
    /**
     * The code map places the shop ids on these indices. For instance,
     * ugc_shopsAndRepairsBoatDealerRepair goes to 7, ugc_shopsAndRepairsEngineDealer to 8 and
     * ugc_shopsAndRepairsYachtBrocker to 12. The map also adds ugc_shopsAndRepairsPharmacy at 14.
     */
    public static final short BAR=1;
    public static final short NAVIGATIONEQUIPMENTT=2;
    public static final short GROCERYSTORESS=3;
    public static final short DIVINGSHOPP=5;
    public static final short FirstAidd=6;
    public static final short BabyAreaa=6;
    public static final short WCToilettee=5;
    public static final short BOATKAYAKRENTALTAL=6;
    public static final short FISHINGEQUIPMENTT=4;
    public static final short MARINEOUTDOORAPPARELREL=13;
    public static final short NAUTICALREPAIRSERVICESES=11;
    public static final short BOATDEALERSS=7;
    public static final short YACHTBROKERR=12;
    public static final short ENGINEDEALERREPAIRAIR=8;
    public static final short ELECTRONICDEALERREPAIRAIR=9;
    public static final short BOATBUILDINGREPAIRINGING=10;

    //category 7 - ports_and_marinas
    public static final short MARINA=0;
    /**
     * The code map uses these port indices; for example, ugc_portsAndMarinasHarborMaster gives 7
     * and ugc_portsAndMarinasDinghyDock gives 3. Two entries there use CODE_PORTSANDMARINAS_MARINA
     * and CODE_PORTSANDMARINAS_TOWINGSERVICE instead of literals. Their values, 0 and 11, equal
     * MARINA and TOWINGTUGBOATSERVICEICE here, so changing either CODE_ constant also changes what
     * the code map stores.
     */
    public static final short PORT=1;
    public static final short GASOLINESERVICESTATIONSNS_PM=2;
    public static final short HARBORMASTERR=7;
    public static final short PUBLICDOCKK=4;
    public static final short WATERTRANSPORTATIONSERVICECE=5;
    public static final short YATCHCLUBB=6;
    public static final short COASTGUARDSTATIONN=8;
    public static final short TRAVELLINGCRANEE=9;
    public static final short RAMP=10;
    public static final short TOWINGTUGBOATSERVICEICE=11;
    public static final short MUSEUM=12;
    public static final short FERRYDOCK=13;
    public static final short SAILINGSCHOOL=14;
    public static final short DINGHYDOCKK=3;
    public static final short PHARMACY=14;

    //category EXTRAS ANCHORAGE-MOORING
    public static final short ANCHORBERTHH=0;
    /**
     * Category 8 has only these two indices. The code map gives ugc_anchorageMooringsAnchorage 0
     * and ugc_anchorageMooringsMooringService 1.
     */
    public static final short UNDEFINED=1;

    //mountain categories
    public static final short GeneralServices=0;
    /**
     * The mountain category numbers 0 to 3 are the same values as the first four marine
     * categories, and the category map holds both sets. A category value on its own therefore does
     * not show which set an entry belongs to; only the R.id key it was looked up with does.
     */
    public static final short SkiActivities=1;
    public static final short SkiServices=2;
    public static final short RecreationLodges=3;

    //mountain - general services
    public static final short CarParkingg=0;
    /**
     * These are general-service indices 0 to 4. The code map extends mountain category 0 to ten
     * ids: ugc_public_wc gets 5, ugc_first_aid 6, ugc_lockers 7, ugc_mountain_peak 8 and
     * ugc_generic_info 9.
     */
    public static final short TouristOfficee=1;
    public static final short PhoneEmergencyy=2;
    public static final short BusStopp=3;
    public static final short PanoramicVieww=4;

    //mountain - ski activities
    public static final short SkiBoardercrosss=0;
    /**
     * The ski-activity indices skip 6. The code map fills that slot with ugc_baby_area, stored
     * under mountain category 1. It also puts ugc_terrain_park at 7 and ugc_ski_race_track at 8,
     * as declared here.
     */
    public static final short SkiCronoTrailil=1;
    public static final short CrossCountrySkiki=2;
    public static final short FreeRideSkiki=3;
    public static final short SnowTubingg=4;
    public static final short SledorSkidid=5;
    public static final short TerrainParkk=7;
    public static final short SkiRaceTrackck=8;

    //mountain - ski services
    public static final short SkiPasss=0;
    /**
     * These ski-service indices 0 to 4 are matched one to one by the code map under mountain
     * category 2: ugc_ski_pass 0, ugc_ski_services 1, ugc_ski_rent 2, ugc_ski_shop 3 and
     * ugc_ski_resort 4.
     */
    public static final short Skischooll=1;
    public static final short SkiRentall=2;
    public static final short SkiShopRepairsirs=3;
    public static final short SkiResortt=4;

    //mountain - recreation lodges
    public static final short RefugeLodge=0;
    /**
     * These are recreation-lodge indices 0 to 8 under mountain category 3. The code map assigns
     * the lodge ids in this order, putting ugc_bungalow at 6 and ugc_disco at 7, the values of
     * Cabin and Nightlifee.
     */
    public static final short Restaurant=1;
    public static final short Bar=2;
    public static final short HotelsMotelsls=3;
    public static final short Bivouac=4;
    public static final short PicnicSitee=5;
    public static final short Cabin=6;
    public static final short Nightlifee=7;
    public static final short SPA=8;

    //tipo poi salvato ID
    final public static short CODE_PORTSANDMARINAS_MARINA = 0;
    /**
     * From here on, an item is described by a FEATURE_ value paired with a CODE_ value. A bitwise
     * OR with 0x80 adds 128 to any value below 128, so CODE_PORTSANDMARINAS_DINGHYDOCK is 128 and
     * CODE_PORTSANDMARINAS_PUBLICDOCK is 1 | 0x80 = 129. MARINA, PORTHARBOR and COSTAGUARDSTATION
     * all have code 0, but their features differ (0x101, 0x10A and 27), so their pairs stay
     * distinct.
     */
    final public static short CODE_PORTSANDMARINAS_DINGHYDOCK = 0x80;
    final public static short CODE_PORTSANDMARINAS_FUELDOCK = 21;
    final public static short CODE_PORTSANDMARINAS_HARBORMASTER = 53;
    final public static short CODE_PORTSANDMARINAS_PORTHARBOR = 0;
    final public static short CODE_PORTSANDMARINAS_PUBLICDOCK = 1 | 0x80;
    final public static short CODE_PORTSANDMARINAS_TRAVELLIFT = 4;
    final public static short CODE_PORTSANDMARINAS_WATERTAXI = 13;
    final public static short CODE_PORTSANDMARINAS_YACHT_CLUB = 81;
    final public static short CODE_PORTSANDMARINAS_COSTAGUARDSTATION = 0;
    final public static short CODE_PORTSANDMARINAS_TOWINGSERVICE = 11;
    final public static short CODE_PORTSANDMARINAS_BOATRAMP=12;
    /**
     * Most features in this group share 0xD6, which is 214, and within that feature only the code
     * separates the items. For example, fuel dock is 21, harbor master 53, water taxi 13, yacht
     * club 81, towing 11, dinghy dock 128 and public dock 129. Values above 0xFF, such as 0x101
     * (257) and 0x10A (266), still fit in a short, whose range reaches 32767.
     */
    final public static short FEATURE_PORTSANDMARINAS_MARINA = 0x101;
    final public static short FEATURE_PORTSANDMARINAS_DINGHYDOCK = 0xD6;
    final public static short FEATURE_PORTSANDMARINAS_FUELDOCK = 0xD6;
    final public static short FEATURE_PORTSANDMARINAS_HARBORMASTER = 0xD6;
    final public static short FEATURE_PORTSANDMARINAS_PORTHARBOR = 0x10A;
    final public static short FEATURE_PORTSANDMARINAS_PUBLICDOCK = 0xD6;
    final public static short FEATURE_PORTSANDMARINAS_TRAVELLIFT = 33;
    final public static short FEATURE_PORTSANDMARINAS_WATERTAXI = 0xD6;
    final public static short FEATURE_PORTSANDMARINAS_YACHT_CLUB = 0XD6;
    final public static short FEATURE_PORTSANDMARINAS_COSTAGUARDSTATION = 27;
    final public static short FEATURE_PORTSANDMARINAS_TOWINGSERVICE = 0xD6;
    final public static short FEATURE_PORTSANDMARINAS_BOATRAMP=0x83;

    /**
     * The anchorage pair is feature 0x02 with code 0. The mooring service joins the shared 0xD6
     * feature with code 3 | 0x80 = 131.
     */
    final public static short CODE_ANCHORAGEMOORINGS_ANCHORAGE = 0;
    final public static short CODE_ANCHORAGEMOORINGS_MOORINGSERVICE = 3 | 0x80;
    final public static short FEATURE_ANCHORAGEMOORINGS_ANCHORAGE = 0x02;
    final public static short FEATURE_ANCHORAGEMOORINGS_MOORINGSERVICE = 0xD6;
    final public static short FEATURE_ACHARE = 0x01;

    /**
     * FEATURE_BCNLAT has the same value as FEATURE_BEACONS_GREENRED (0x07), but it is a separate
     * literal rather than a reference, so changing one leaves the other as it is.
     */
    public final static short FEATURE_BCNLAT = 0x07;
    public final static short FEATURE_BEACONS_SAFEWATER = 0x08; // 8
    public final static short FEATURE_BEACONS_ISOLATEDDANGER = 0x06; // 6
    public final static short FEATURE_BEACONS_SPECIALPURPOSE = 0x09; // 9
    public final static short FEATURE_BEACONS_DISTANCEMARK = 0x2b; // 43
    /**
     * All four cardinal beacons share feature 0x05. Only the CODE_BEACONS_KEEP* values further
     * down (south 1, north 2, west 3, east 4) separate them.
     */
    public final static short FEATURE_BEACONS_KEEPSOUTH = 0x05;
    public final static short FEATURE_BEACONS_KEEPWEST = 0x05;
    public final static short FEATURE_BEACONS_KEEPNORTH = 0x05;
    public final static short FEATURE_BEACONS_KEEPEAST = 0x05;
    public final static short FEATURE_BEACONS_GREENRED = 0x07;
    /**
     * These five aliases copy FEATURE_BEACONS_GREENRED by reference, so every lateral beacon
     * variant carries 0x07. Changing FEATURE_BEACONS_GREENRED moves all six names at once. The
     * CODE_BEACONS_ lateral values are what tell the variants apart.
     */
    public final static short FEATURE_BEACONS_REDLATERAL = FEATURE_BEACONS_GREENRED;
    public final static short FEATURE_BEACONS_GREENLATERAL = FEATURE_BEACONS_GREENRED;
    public final static short FEATURE_BEACONS_REDGREEN = FEATURE_BEACONS_GREENRED;
    public final static short FEATURE_BEACONS_GREENREDGREEN = FEATURE_BEACONS_GREENRED;
    public final static short FEATURE_BEACONS_REDGREENRED = FEATURE_BEACONS_GREENRED;
    /**
     * This buoy-named value sits among the beacon values. Its value, 0x0E, equals
     * FEATURE_BUOYS_GREENRED, but it is written as its own literal, not as an alias like the buoy
     * lateral aliases further down.
     */
    public final static short FEATURE_BUOYS_REDGREEN     = 0x0E;
    /**
     * The lateral beacon codes run 1 to 6 within feature 0x07: green lateral 1, red lateral 2,
     * green-red 3, red-green 4, green-red-green 5 and red-green-red 6. For example, a red-green
     * beacon is stored as the pair (0x07, 4).
     */
    public final static short CODE_BEACONS_GREENREDGREEN = 0x05;
    public final static short CODE_BEACONS_REDGREENRED = 0x06;
    public final static short CODE_BEACONS_REDLATERAL = 0x02;

    public final static short CODE_BEACONS_REDGREEN = 0x04;
    public final static short CODE_BEACONS_GREENRED = 0x03;
    public final static short CODE_BEACONS_GREENLATERAL = 0x01;
    /**
     * Isolated danger, special purpose, safe water and distance mark all have code 0. Each has its
     * own feature value (6, 9, 8 and 43), so the feature alone already separates them.
     */
    public final static short CODE_BEACONS_ISOLATEDDANGER = 0x00;
    public final static short CODE_BEACONS_SPECIALPURPOSE = 0x00;
    public final static short CODE_BEACONS_SAFEWATER = 0x00;
    /**
     * These are the cardinal codes within feature 0x05; a keep-west beacon, for instance, is the
     * pair (0x05, 3). The same four code values are used again for the cardinal buoys under
     * feature 0x0B.
     */
    public final static short CODE_BEACONS_KEEPSOUTH = 0x01;
    public final static short CODE_BEACONS_KEEPWEST = 0x03;
    public final static short CODE_BEACONS_KEEPNORTH = 0x02;
    public final static short CODE_BEACONS_KEEPEAST = 0x04;
    public final static short CODE_BEACONS_DISTANCEMARK = 0x00;

    // --------------------------------------------------------------------------------------------------

    public final static short FEATURE_BUOYS_ISOLATEDDANGER = 0x0D;
    /**
     * The buoy features are isolated danger 0x0D (13), mooring buoy 0x5E (94), special purpose
     * 0x10 (16) and safe water 0x0F (15). Because these features are distinct, the codes for
     * isolated danger, safe water and mooring buoy can all be 0.
     */
    public final static short FEATURE_BUOYS_MOONRINGBUOY = 0x5E;
    public final static short FEATURE_BUOYS_SPECIALPURPOSE = 0x10;
    public final static short FEATURE_BUOYS_SAFEWATER = 0x0F;
    /**
     * The four cardinal buoys share feature 0x0B (11) and differ only by code, the same
     * arrangement the beacons use with 0x05.
     */
    public final static short FEATURE_BUOYS_KEEPSOUTH = 0x0B;
    public final static short FEATURE_BUOYS_KEEPWEST = 0x0B;
    public final static short FEATURE_BUOYS_KEEPNORTH = 0x0B;
    public final static short FEATURE_BUOYS_KEEPEAST = 0x0B;
    public final static short FEATURE_BUOYS_GREENRED = 0x0E;
    /**
     * These four aliases reference FEATURE_BUOYS_GREENRED, so all of these lateral variants carry
     * 0x0E (14). FEATURE_BUOYS_REDGREEN, declared earlier among the beacons, holds the same number
     * as a plain literal.
     */
    public final static short FEATURE_BUOYS_REDLATERAL = FEATURE_BUOYS_GREENRED;
    public final static short FEATURE_BUOYS_GREENLATERAL = FEATURE_BUOYS_GREENRED;
    public final static short FEATURE_BUOYS_GREENREDGREEN = FEATURE_BUOYS_GREENRED;
    public final static short FEATURE_BUOYS_REDGREENRED = FEATURE_BUOYS_GREENRED;
    /**
     * Special purpose takes code 6 under its own feature 0x10. Red-green-red also uses 6, but
     * under 0x0E, so the two pairs still differ because their features do.
     */
    public final static short CODE_BUOYS_ISOLATEDDANGER = 0x00;
    public final static short CODE_BUOYS_SPECIALPURPOSE = 0x06;
    public final static short CODE_BUOYS_SAFEWATER = 0x00;
    public final static short CODE_BUOYS_KEEPSOUTH = 0x01;
    public final static short CODE_BUOYS_KEEPWEST = 0x03;
    public final static short CODE_BUOYS_KEEPNORTH = 0x02;
    public final static short CODE_BUOYS_KEEPEAST = 0x04;
    public final static short CODE_BUOYS_MOONRINGBUOY = 0x00;
    /**
     * The lateral buoy codes 1 to 6 repeat the lateral beacon codes exactly. So (0x0E, 5) is the
     * green-red-green buoy and (0x07, 5) is the beacon with the same pattern; only the feature
     * tells buoy from beacon.
     */
    public final static short CODE_BUOYS_GREENREDGREEN = 0x05;
    public final static short CODE_BUOYS_REDGREENRED = 0x06;
    public final static short CODE_BUOYS_REDLATERAL = 0x02;
    public final static short CODE_BUOYS_REDGREEN = 0x04;
    public final static short CODE_BUOYS_GREENRED = 0x03;
    public final static short CODE_BUOYS_GREENLATERAL = 0x01;

    // --------------------------------------------------------------------------------------------------

    public final static int DIVING_SPOT = 0x14; // 20
    /**
     * Diving and fishing spots share feature 0xDA (218) and are told apart by code, 2 for diving
     * and 0xBC (188) for fishing. DIVING_SPOT above is a separate kind of number, an int key for
     * the layouts map, and bears no relation to this feature.
     */
    public final static short FEATURE_DIVINGPOT     = 0xDA;
    public final static short CODE_DIVINGSPOT = 2;
    /**
     * FISHING_SPOT, DIVING_SPOT, SOUNDING, WATER_TURBULANCE, TEXT_NOTE and COMPOSITION_OF_SEABED
     * are int, not short, and step by ten: 0, 10, 20, 30, 40, 50. Being int lets them box to
     * Integer as keys of layouts. A short would box to Short, which does not compile as a put key
     * there and never equals an Integer key in get.
     */
    public final static int FISHING_SPOT = 0x0A; // 10
    final public static short FEATURE_FISHINGSPOT = 0xDA;
    final public static short CODE_FISHINGSPOT = 0xBC;
    public final static int SOUNDING = 0x1E; // 30
    /**
     * 0x88 is 136, the same number that appears as a literal layoutForCategory key for
     * sounding_layout. The key is written out, so it does not follow this constant.
     */
    public final static short FEATURE_SOUNDING = 0x88;
    public final static int WATER_TURBULANCE = 0x28; // 40
    public final static int TEXT_NOTE = 0;
    /**
     * The text note pair is feature 0xCD (205) with code 0. The number 205 also appears as a
     * literal layoutForCategory key mapped to textnode_layout.
     */
    public final static short FEATURE_TEXTNOTE = 0xCD;
    public final static short CODE_TEXTNOTE = 0;
    final public static int COMPOSITION_OF_SEABED = 0x32;
    /**
     * The generic seabed feature and code are both 0. They are separate from the per-material
     * FEATURE_SEABED_ values that follow.
     */
    final public static short FEATURE_SEABED = 0;
    final public static short CODE_SEABED = 0;
    /**
     * Every material except weed-kelp shares feature 0x7E (126), so a stored seabed item is
     * identified by its CODE_SEABED_ value. For example, sand is (0x7E, 4) and rock is (0x7E, 9).
     */
    final public static short FEATURE_SEABED_MUD = 0x7E;
    final public static short FEATURE_SEABED_CLAY = 0x7E;
    final public static short FEATURE_SEABED_SLIT = 0x7E;
    final public static short FEATURE_SEABED_SAND = 0x7E;
    final public static short FEATURE_SEABED_STONE = 0x7E;
    final public static short FEATURE_SEABED_GRAVEL = 0x7E;
    final public static short FEATURE_SEABED_PEBBLES = 0x7E;
    final public static short FEATURE_SEABED_COBBLES = 0x7E;
    final public static short FEATURE_SEABED_ROCK = 0x7E;
    final public static short FEATURE_SEABED_LAVA = 0x7E;
    final public static short FEATURE_SEABED_CORAL = 0x7E;
    final public static short FEATURE_SEABED_SHELLS = 0x7E;
    final public static short FEATURE_SEABED_BOULDER = 0x7E;
    /**
     * Weed-kelp alone uses feature 0x9E (158). That is why it can take code 0 without clashing
     * with the 0x7E materials.
     */
    final public static short FEATURE_SEABED_WEEDKELP = 0x9E;
    final public static short CODE_SEABED_WEEDKELP = 0x0;
    /**
     * The seabed codes are not contiguous: mud to rock run 1 to 9, then lava is 0xB (11), coral
     * 0x0E (14), shells 0x11 (17) and boulder 0x12 (18). They cannot be derived from the 0-based
     * material indices near the top, where mud is 0 and boulder 12.
     */
    final public static short CODE_SEABED_MUD = 0x1;
    final public static short CODE_SEABED_CLAY = 0x2;
    final public static short CODE_SEABED_SLIT = 0x3;
    final public static short CODE_SEABED_SAND = 0x4;
    final public static short CODE_SEABED_STONE = 0x5;
    final public static short CODE_SEABED_GRAVEL = 0x6;
    final public static short CODE_SEABED_PEBBLES = 0x7;
    final public static short CODE_SEABED_COBBLES = 0x8;
    final public static short CODE_SEABED_ROCK = 0x9;
    final public static short CODE_SEABED_LAVA = 0xB;
    final public static short CODE_SEABED_CORAL = 0x0E;
    final public static short CODE_SEABED_SHELLS = 0x11;
    final public static short CODE_SEABED_BOULDER = 0x12;

    /**
     * The obstruction features are dam 0x27 (39), fishing facility 0x3B (59), lock gate 0x3E (62),
     * pylon support 0x6C (108), offshore platform 0x61 (97) and bottom obstruction 0x60 (96). Each
     * of these numbers also appears as a literal key in layoutForCategory.
     */
    final public static short FEATURE_DAM = 0x27;
    final public static short FEATURE_FISHINGFACILITY = 0x3B;
    final public static short FEATURE_LOCKGATE = 0x3E;
    final public static short FEATURE_PYLONSUPPORT = 0x6C;
    final public static short FEATURE_OFFSHOREPLATFORM = 0x61;
    /**
     * The three wrecks share feature 0x9F (159) and are separated by code: non-dangerous 1,
     * dangerous 2 and emerging 5.
     */
    final public static short FEATURE_WRECKEMERGING = 0x9F;
    final public static short FEATURE_WRECKDANGEROUS = 0x9F;
    final public static short FEATURE_WRECKNONDANGEROUS = 0x9F;
    final public static short FEATURE_BOTTOMOBSTRUCTION = 0x60;
    /**
     * The three rocks share feature 0x9A (154), with codes dry 2, under water 3, and covers and
     * uncovers 4. The declaration order of those codes below is 2, 4, 3, not numeric order.
     */
    final public static short FEATURE_ROCKDRY = 0x9A;
    final public static short FEATURE_ROCKCOVERUNCOVER = 0x9A;
    final public static short FEATURE_ROCKUNDERWATER = 0x9A;
    /**
     * Water turbulence uses feature 0x9D (157), which is paired with code 0 below.
     */
    final public static short FEATURE_WATERTURBULANCE = 0x9D;
    /**
     * Each feature named in these code-0 lines has this single code in the file, so the feature
     * alone identifies the item.
     */
    final public static short CODE_OFFSHOREPLATFORM = 0;
    final public static short CODE_BOTTOMOBSTRUCTION = 0;
    final public static short CODE_WRECKNONDANGEROUS = 1;
    final public static short CODE_WRECKDANGEROUS = 2;
    final public static short CODE_WRECKEMERGING = 5;
    final public static short CODE_ROCKDRY = 2;
    final public static short CODE_ROCKCOVERUNCOVER = 4;
    final public static short CODE_ROCKUNDERWATER = 3;
    final public static short CODE_DAM = 0;
    final public static short CODE_SOUNDING = 0;
    final public static short CODE_FISHINGFACILITY = 0;
    final public static short CODE_LOCKGATE = 0;
    final public static short CODE_PYLONSUPPORT = 0;
    final public static short CODE_WATERTURBULANCE = 0;


    /**
     * FEATURE_LIGHTS is 0x74 (116), distinct from the per-light features 0x47 to 0x49 that follow.
     */
    static final public short FEATURE_LIGHTS                      =0x74;
    /**
     * The five colour lights share feature 0x47 (71), and the CODE_LIGHTS_ colour values separate
     * them. Float uses 0x48 (72) and vessel 0x49 (73), each a feature of its own, so both can use
     * code 0.
     */
    static final public short FEATURE_LIGHTS_RED                  =0x47;
    static final public short FEATURE_LIGHTS_WHITE                =0x47;
    static final public short FEATURE_LIGHTS_ANYOTHERCOLOR        =0x47;
    static final public short FEATURE_LIGHTS_GREEN                =0x47;
    static final public short FEATURE_LIGHTS_YELLOW               =0x47;
    static final public short FEATURE_LIGHTS_FLOAT                =0x48;
    static final public short FEATURE_LIGHTS_VESSEL               =0x49;
    /**
     * The colour codes are white 1, red 3, green 4, yellow 6 and any other colour 12. They differ
     * from the 0-based light indices at the top (red 0, green 1), so a light number has to be read
     * in the scheme it was stored in.
     */
    static final public short CODE_LIGHTS_RED                     =3;
    static final public short CODE_LIGHTS_WHITE                   =1;
    static final public short CODE_LIGHTS_ANYOTHERCOLOR           =12;
    static final public short CODE_LIGHTS_GREEN                   =4;
    static final public short CODE_LIGHTS_YELLOW                  =6;
    static final public short CODE_LIGHTS_FLOAT                   =0;
    static final public short CODE_LIGHTS_VESSEL                  =0;

    /**
     * All fifteen shop features are 0XD6 (214), the same feature the port services use; the
     * upper-case X is an ordinary hexadecimal prefix. Only the CODE_SHOPSANDREPAIRS_ values
     * distinguish the shops from each other and from the port items that share this feature.
     */
    final public static short FEATURE_SHOPSANDREPAIRS_FUELSTATION = 0XD6;
    final public static short FEATURE_SHOPSANDREPAIRS_FISHINGEQUIPMENT = 0XD6;
    final public static short FEATURE_SHOPSANDREPAIRS_MARINESHOPCHANDELLER = 0XD6;
    final public static short FEATURE_SHOPSANDREPAIRS_ENGINEDEALER = 0XD6;
    final public static short FEATURE_SHOPSANDREPAIRS_ELETTRONICDEALER = 0XD6;
    final public static short FEATURE_SHOPSANDREPAIRS_DIVINGSHOP = 0XD6;
    final public static short FEATURE_SHOPSANDREPAIRS_BOATKAYAKCHARTER = 0XD6;
    final public static short FEATURE_SHOPSANDREPAIRS_BOATYARD = 0XD6;
    final public static short FEATURE_SHOPSANDREPAIRS_GROCERIESPROVISIONING = 0XD6;
    final public static short FEATURE_SHOPSANDREPAIRS_BOATDEALERREPAIR = 0XD6;
    final public static short FEATURE_SHOPSANDREPAIRS_MARINEAPPAREAL = 0XD6;
    final public static short FEATURE_SHOPSANDREPAIRS_BAR = 0XD6;
    final public static short FEATURE_SHOPSANDREPAIRS_YACHTBROKER = 0XD6;
    final public static short FEATURE_SHOPSANDREPAIRS_OTHERREPAIRS = 0XD6;
    final public static short FEATURE_SHOPSANDREPAIRS_RESTURANT = 0XD6;
    /**
     * The shop codes are scattered rather than sequential: 2, 3, then 20 to 25, 41, 123 to 127 and
     * 130. A yacht broker, for example, is stored as (0xD6, 126) and a restaurant as (0xD6, 23).
     */
    final public static short CODE_SHOPSANDREPAIRS_GROCERIESPROVISIONING = 20;
    final public static short CODE_SHOPSANDREPAIRS_FUELSTATION = 21;
    final public static short CODE_SHOPSANDREPAIRS_BOATDEALERREPAIR = 22;
    final public static short CODE_SHOPSANDREPAIRS_BAR = 24;
    final public static short CODE_SHOPSANDREPAIRS_FISHINGEQUIPMENT = 25;
    final public static short CODE_SHOPSANDREPAIRS_ELETTRONICDEALER = 125;
    final public static short CODE_SHOPSANDREPAIRS_ENGINEDEALER = 124;
    final public static short CODE_SHOPSANDREPAIRS_DIVINGSHOP = 130;
    final public static short CODE_SHOPSANDREPAIRS_RESTURANT = 23;
    final public static short CODE_SHOPSANDREPAIRS_MARINESHOPCHANDELLER = 3;
    final public static short CODE_SHOPSANDREPAIRS_MARINEAPPAREAL = 127;
    final public static short CODE_SHOPSANDREPAIRS_YACHTBROKER = 126;
    final public static short CODE_SHOPSANDREPAIRS_OTHERREPAIRS = 41;
    final public static short CODE_SHOPSANDREPAIRS_BOATYARD = 2;
    final public static short CODE_SHOPSANDREPAIRS_BOATKAYAKCHARTER = 123;

    /**
     * This map is keyed by the int constants TEXT_NOTE, FISHING_SPOT and the others, with a layout
     * resource id as the value. Lookups must pass an int or Integer, because get with a boxed
     * Short returns null: Short never equals Integer.
     */
    public static Map<Integer, Integer> layouts;
    // Layout editing for categories
    public static Map<Integer, Integer> layoutForCategory;
    /**
     * Maps an item view id from R.id to its category number as a Short. Marine ids give 0 to 8 and
     * mountain ids 0 to 3. The same set of ids keys code, iconLayout and titleLayout.
     */
    public static Map<Integer, Short> category;
    /**
     * Maps the same view ids to the item index within their category. Together with category it
     * forms a pair such as (3, 8) for ugc_buoysKeepSouth. get returns null for an id that was
     * never put, and unboxing that null into a short throws NullPointerException.
     */
    public static Map<Integer, Short> code;
    /**
     * Maps a view id to the drawable resource id for the item's icon. Some ids share one drawable,
     * so an icon alone does not identify the item.
     */
    public static Map<Integer, Integer> iconLayout;
    /**
     * Maps a view id to the string resource id for the item's title. Buoy and beacon ids of the
     * same pattern share one string, and so do ugc_shopsAndRepairsResturant and ugc_restaurant.
     */
    public static Map<Integer, Integer> titleLayout;

    /**
     * Returns the constant true. It reads no field or argument, so any test on it is always true.
     */
    public static boolean haveMultipleDetails()
    {
        return true;
    }

    static {

        // This runs once, on first use of a map field or haveMultipleDetails, and class
        // initialization fills every map before another class can read it. layoutForCategory is
        // keyed by int literals that are not tied to any constant. Many of them equal a FEATURE_
        // value above (126 is 0x7E, 159 is 0x9F, 214 is 0xD6), but editing that FEATURE_ value
        // leaves the key unchanged. A later put with an existing key would replace the earlier
        // layout.
        layoutForCategory = new HashMap<Integer, Integer>();
        // Keys 5 to 9 equal the beacon features 0x05 to 0x09. Keys 11, 13, 14, 15, 16 and 94 equal
        // the buoy features 0x0B, 0x0D, 0x0E, 0x0F, 0x10 and 0x5E. All of them map to
        // buoys_layout. A short FEATURE_ value has to be widened to int before lookup to reach
        // these keys.
        layoutForCategory.put(5, R.layout.buoys_layout);
        layoutForCategory.put(6, R.layout.buoys_layout);
        layoutForCategory.put(7, R.layout.buoys_layout);
        layoutForCategory.put(8, R.layout.buoys_layout);
        layoutForCategory.put(9, R.layout.buoys_layout);
        layoutForCategory.put(11, R.layout.buoys_layout);
        layoutForCategory.put(13, R.layout.buoys_layout);
        layoutForCategory.put(14, R.layout.buoys_layout);
        layoutForCategory.put(15, R.layout.buoys_layout);
        layoutForCategory.put(16, R.layout.buoys_layout);
        layoutForCategory.put(94, R.layout.buoys_layout);

        // Key 2 equals FEATURE_ANCHORAGEMOORINGS_ANCHORAGE (0x02) and maps to textnode_layout.
        layoutForCategory.put(2, R.layout.textnode_layout);

        // All of these keys map to textnode_layout. Among them, 27, 33, 43 and 205 equal the
        // coast-guard, travel-lift, distance-mark and text-note features. 39, 59, 62, 97 and 108
        // equal the dam, fishing-facility, lock-gate, offshore and pylon features. 71 to 73 equal
        // the three light features 0x47 to 0x49, and 131 equals 0x83, the boat-ramp feature.
        layoutForCategory.put(27, R.layout.textnode_layout);
        layoutForCategory.put(33, R.layout.textnode_layout);
        layoutForCategory.put(39, R.layout.textnode_layout);
        layoutForCategory.put(43, R.layout.textnode_layout);
        layoutForCategory.put(59, R.layout.textnode_layout);
        layoutForCategory.put(62, R.layout.textnode_layout);
        layoutForCategory.put(71, R.layout.textnode_layout);
        layoutForCategory.put(72, R.layout.textnode_layout);
        layoutForCategory.put(73, R.layout.textnode_layout);
        layoutForCategory.put(97, R.layout.textnode_layout);
        layoutForCategory.put(101, R.layout.textnode_layout);
        layoutForCategory.put(108, R.layout.textnode_layout);
        layoutForCategory.put(131, R.layout.textnode_layout);
        layoutForCategory.put(157, R.layout.textnode_layout);
        layoutForCategory.put(205, R.layout.textnode_layout);
        layoutForCategory.put(216, R.layout.textnode_layout);

        // These keys map to fishingspot_layout. 154 and 159 equal the rock and wreck features 0x9A
        // and 0x9F, 218 is 0xDA, the shared diving and fishing spot feature, and 96 is the
        // bottom-obstruction feature 0x60.
        layoutForCategory.put(96, R.layout.fishingspot_layout);
        layoutForCategory.put(154,R.layout.fishingspot_layout);
        layoutForCategory.put(159, R.layout.fishingspot_layout);
        layoutForCategory.put(213, R.layout.fishingspot_layout);
        layoutForCategory.put(218, R.layout.fishingspot_layout);

        // Both seabed features map here: 126 is 0x7E, shared by the materials, and 158 is 0x9E,
        // the weed-kelp feature. This is a different layout from seabed_layout, which layouts
        // returns for COMPOSITION_OF_SEABED.
        layoutForCategory.put(126, R.layout.seadbeadinformation);
        layoutForCategory.put(158, R.layout.seadbeadinformation);

        // Key 136 is 0x88, the value of FEATURE_SOUNDING, and it is the only key that gets
        // sounding_layout.
        layoutForCategory.put(136, R.layout.sounding_layout);

        // Key 215 gets restaurant_layout_vhf while 214 gets restaurant_layout, so neighbouring
        // keys lead to different layouts and an off-by-one key picks the wrong one.
        layoutForCategory.put(215, R.layout.restaurant_layout_vhf);

        // 402 is the largest key in this map and maps to textnode_layout, like the text-note group
        // above.
        layoutForCategory.put(402, R.layout.textnode_layout);

        // 214 is 0xD6. Every FEATURE_SHOPSANDREPAIRS_ value, and every 0xD6 port or mooring
        // feature, lands on restaurant_layout once widened to int.
        layoutForCategory.put(214, R.layout.restaurant_layout);

        // 257 is 0x101, the value of FEATURE_PORTSANDMARINAS_MARINA. 258, the next number, also
        // maps to marina_layout.
        layoutForCategory.put(257,R.layout.marina_layout);
        layoutForCategory.put(258,R.layout.marina_layout);

        // 266 is 0x10A, the value of FEATURE_PORTSANDMARINAS_PORTHARBOR, and 267 follows it. Both
        // map to marina_layout, as do 257 and 258, so four keys share one layout.
        layoutForCategory.put(266,R.layout.marina_layout);
        layoutForCategory.put(267,R.layout.marina_layout);

        // This map is separate from layoutForCategory and is keyed by the int type constants. For
        // example, get(FISHING_SPOT) boxes 10 and returns fishingspot_layout. DIVING_SPOT (20) and
        // SOUNDING (30) return that same layout, while TEXT_NOTE (0) and WATER_TURBULANCE (40)
        // both return textnode_layout.
        layouts = new HashMap<Integer, Integer>();
        layouts.put(TEXT_NOTE, R.layout.textnode_layout);
        layouts.put(FISHING_SPOT, R.layout.fishingspot_layout);
        layouts.put(DIVING_SPOT, R.layout.fishingspot_layout);
        layouts.put(SOUNDING, R.layout.fishingspot_layout);
        layouts.put(WATER_TURBULANCE, R.layout.textnode_layout);
        // COMPOSITION_OF_SEABED (50) is the only key that maps to seabed_layout.
        layouts.put(COMPOSITION_OF_SEABED, R.layout.seabed_layout);

        // Each value needs the (short) cast because the map's value type is Short; a bare int
        // literal would box to Integer and not compile.
        category = new HashMap<Integer, Short>();
        category.put(R.id.ugc_buoysGreenLateral, (short)3);
        category.put(R.id.ugc_buoysRedLateral, (short)3);
        category.put(R.id.ugc_buoysGreenRed, (short)3);
        category.put(R.id.ugc_buoysRedGreen, (short)3);
        category.put(R.id.ugc_buoysGreenRedGreen, (short)3);
        category.put(R.id.ugc_buoysRedGreenRed, (short)3);
        category.put(R.id.ugc_buoysKeepNorth, (short)3);
        category.put(R.id.ugc_buoysKeepSouth, (short)3);
        category.put(R.id.ugc_buoysKeepEast, (short)3);
        category.put(R.id.ugc_buoysKeepWest, (short)3);
        category.put(R.id.ugc_buoysIsolatedDanger, (short)3);
        category.put(R.id.ugc_buoysSpecialPurpose, (short)3);
        category.put(R.id.ugc_buoysSafeWater, (short)3);
        category.put(R.id.ugc_buoysMooringBuoy, (short)3);

        // Beacon ids get category 4. Their codes equal those of the matching buoy ids, so the
        // category is the only thing that separates, for instance, ugc_beaconsKeepNorth (4, 6)
        // from ugc_buoysKeepNorth (3, 6).
        category.put(R.id.ugc_beaconsGreenLateral, (short)4);
        category.put(R.id.ugc_beaconsRedLateral, (short)4);
        category.put(R.id.ugc_beaconsGreenRed, (short)4);
        category.put(R.id.ugc_beaconsRedGreen, (short)4);
        category.put(R.id.ugc_beaconsGreenRedGreen, (short)4);
        category.put(R.id.ugc_beaconsRedGreenRed, (short)4);
        category.put(R.id.ugc_beaconsKeepNorth, (short)4);
        category.put(R.id.ugc_beaconsKeepSouth, (short)4);
        category.put(R.id.ugc_beaconsKeepEast, (short)4);
        category.put(R.id.ugc_beaconsKeepWest, (short)4);
        category.put(R.id.ugc_beaconsIsolatedDanger, (short)4);
        category.put(R.id.ugc_beaconsSpecialPurpose, (short)4);
        category.put(R.id.ugc_beaconsSafeWater, (short)4);

        category.put(R.id.ugc_beaconsDistanceMark, (short)4);
        // The generic-info ids get category 0, including ugc_genericInfoCompositionOfSeabed. The
        // individual seabed material ids further down get category 1 instead.
        category.put(R.id.ugc_genericInfoTextNote, (short)0);
        category.put(R.id.ugc_genericInfoWaterTurbolance, (short)0);
        category.put(R.id.ugc_genericInfoFishingSpot, (short)0);
        category.put(R.id.ugc_genericInfoDivingSpot, (short)0);
        category.put(R.id.ugc_genericInfoSounding, (short)0);
        category.put(R.id.ugc_genericInfoCompositionOfSeabed, (short)0);

        category.put(R.id.ugc_genericInfoTrailHead, (short)0);
        category.put(R.id.ugc_genericInfoWaterAccess, (short)0);

        // Twelve rock, wreck and obstruction ids get category 2. Their codes in the code map run 0
        // to 11 in the order these puts appear.
        category.put(R.id.ugc_rockWreckObstructionRockDry, (short)2);
        category.put(R.id.ugc_rockWreckObstructionRockCoverUncover, (short)2);
        category.put(R.id.ugc_rockWreckObstructionUnderWater, (short)2);
        category.put(R.id.ugc_rockWreckObstructionBottomObstruction, (short)2);

        category.put(R.id.ugc_rockWreckObstructionWreckNonDangerous, (short)2);
        category.put(R.id.ugc_rockWreckObstructionWreckDangerous, (short)2);
        category.put(R.id.ugc_rockWreckObstructionWreckEmerging, (short)2);

        category.put(R.id.ugc_rockWreckObstructionOffShorePlatform, (short)2);
        category.put(R.id.ugc_rockWreckObstructionFishingFacility, (short)2);
        category.put(R.id.ugc_rockWreckObstructionPylonBridgeSupport, (short)2);
        category.put(R.id.ugc_rockWreckObstructionLockGate, (short)2);
        category.put(R.id.ugc_rockWreckObstructionDam, (short)2);
        // Seven light ids get category 5, the float and vessel lights included.
        category.put(R.id.ugc_lightsGreen, (short)5 );
        category.put(R.id.ugc_lightsRed, (short)5 );
        category.put(R.id.ugc_lightsWhite, (short)5 );
        category.put(R.id.ugc_lightsAnyOtherColor, (short)5 );
        category.put(R.id.ugc_lightsYellow, (short)5 );
        category.put(R.id.ugc_lightsLightFloat, (short)5);
        category.put(R.id.ugc_lightsLightVessel, (short)5);

        // Fifteen shop ids get category 6, and the code map gives them indices 0 to 14.
        category.put(R.id.ugc_shopsAndRepairsBar, (short)6);
        category.put(R.id.ugc_shopsAndRepairsBoatDealerRepair, (short)6);
        category.put(R.id.ugc_shopsAndRepairsBoatKayakCharter, (short)6);
        category.put(R.id.ugc_shopsAndRepairsBoatYard, (short)6);
        category.put(R.id.ugc_shopsAndRepairsDivingSport, (short)6);
        category.put(R.id.ugc_shopsAndRepairsElectronicDealer, (short)6);
        category.put(R.id.ugc_shopsAndRepairsEngineDealer, (short)6);
        category.put(R.id.ugc_shopsAndRepairsFishingEquipment, (short)6);
        category.put(R.id.ugc_shopsAndRepairsGroceriesProvisioning, (short)6);
        category.put(R.id.ugc_shopsAndRepairsMarineApparel, (short)6);
        category.put(R.id.ugc_shopsAndRepairsMarineShopChandeller, (short)6);
        category.put(R.id.ugc_shopsAndRepairsOtherRepairs, (short)6);
        category.put(R.id.ugc_shopsAndRepairsResturant, (short)6);
        category.put(R.id.ugc_shopsAndRepairsYachtBrocker, (short)6);
        category.put(R.id.ugc_shopsAndRepairsPharmacy, (short)6);

        // The anchorage and mooring-service ids get category 8, the highest marine category
        // number.
        category.put(R.id.ugc_anchorageMooringsAnchorage, (short)8);
        category.put(R.id.ugc_anchorageMooringsMooringService, (short)8);

        // Fifteen port and marina ids get category 7. The blank lines only group the puts, since a
        // HashMap keeps no insertion order.
        category.put(R.id.ugc_portsAndMarinasBoatRamp, (short)7);
        category.put(R.id.ugc_portsAndMarinasCoastGuardStation, (short)7);
        category.put(R.id.ugc_portsAndMarinasDinghyDock, (short)7);
        category.put(R.id.ugc_portsAndMarinasTravelLift, (short)7);
        category.put(R.id.ugc_portsAndMarinasFuelDock, (short)7);
        category.put(R.id.ugc_portsAndMarinasHarborMaster, (short)7);
        category.put(R.id.ugc_portsAndMarinasMarina, (short)7);

        category.put(R.id.ugc_portsAndMarinasPortHarbor, (short)7);
        category.put(R.id.ugc_portsAndMarinasPublicDock, (short)7);
        category.put(R.id.ugc_portsAndMarinasTowingService, (short)7);
        category.put(R.id.ugc_portsAndMarinasWaterTaxi, (short)7);
        category.put(R.id.ugc_portsAndMarinasYachtClub, (short)7);
        category.put(R.id.ugc_portsAndMarinasMaritimeMuseum, (short)7);
        category.put(R.id.ugc_portsAndMarinasFerryDock, (short)7);

        category.put(R.id.ugc_portsAndMarinasSailingSchool, (short)7);
        // Each seabed material id gets category 1, the value of COMPOSITIONOFSEABED_CI, and codes
        // 0 to 13 in the code map.
        category.put(R.id.ugc_seabedMud, (short)1);
        category.put(R.id.ugc_seabedClay, (short)1);
        category.put(R.id.ugc_seabedSlit, (short)1);
        category.put(R.id.ugc_seabedSand, (short)1);
        category.put(R.id.ugc_seabedStone, (short)1);
        category.put(R.id.ugc_seabedGravel, (short)1);
        category.put(R.id.ugc_seabedPebbles, (short)1);
        category.put(R.id.ugc_seabedCobbles, (short)1);
        category.put(R.id.ugc_seabedRock, (short)1);
        category.put(R.id.ugc_seabedLava, (short)1);
        category.put(R.id.ugc_seabedCoral, (short)1);
        category.put(R.id.ugc_seabedShells, (short)1);
        category.put(R.id.ugc_seabedBoulder, (short)1);
        category.put(R.id.ugc_seabedWeedKelp, (short)1);

        //mountain
        category.put(R.id.ugc_carParking, (short)0);
        // The mountain ids reuse categories 0 to 3: ten general-service ids go to 0, nine
        // ski-activity ids to 1, five ski-service ids to 2 and nine lodge ids to 3. They are keyed
        // by their own view ids, so they sit in the same map as marine entries that carry the same
        // category numbers.
        category.put(R.id.ugc_touristic_office, (short)0);
        category.put(R.id.ugc_emergency_phone, (short)0);
        category.put(R.id.ugc_bus_stop, (short)0);
        category.put(R.id.ugc_panoramic_point, (short)0);
        category.put(R.id.ugc_public_wc, (short)0);
        category.put(R.id.ugc_first_aid, (short)0);
        category.put(R.id.ugc_lockers, (short)0);
        category.put(R.id.ugc_mountain_peak, (short)0);
        category.put(R.id.ugc_generic_info, (short)0);
        category.put(R.id.ugc_boarder_cross, (short)1);
        category.put(R.id.ugc_ski_cronotrail, (short)1);
        category.put(R.id.ugc_ski_crosscountry, (short)1);
        category.put(R.id.ugc_ski_freeride, (short)1);
        category.put(R.id.ugc_snow_tubing, (short)1);
        category.put(R.id.ugc_sledskid, (short)1);
        category.put(R.id.ugc_baby_area, (short)1);
        category.put(R.id.ugc_terrain_park, (short)1);
        category.put(R.id.ugc_ski_race_track, (short)1);
        category.put(R.id.ugc_ski_pass, (short)2);
        category.put(R.id.ugc_ski_services, (short)2);
        category.put(R.id.ugc_ski_rent, (short)2);
        category.put(R.id.ugc_ski_shop, (short)2);
        category.put(R.id.ugc_ski_resort, (short)2);
        category.put(R.id.ugc_recreationlodges, (short)3);
        category.put(R.id.ugc_restaurant, (short)3);
        category.put(R.id.ugc_bar, (short)3);
        category.put(R.id.ugc_hotel_motel, (short)3);
        category.put(R.id.ugc_bivouac, (short)3);
        category.put(R.id.ugc_picnic_site, (short)3);
        category.put(R.id.ugc_bungalow, (short)3);
        category.put(R.id.ugc_disco, (short)3);
        category.put(R.id.ugc_spa, (short)3);

        // code uses the same keys as category. A (category, code) pair such as (0, 1) for
        // ugc_genericInfoFishingSpot names an item in the 0-based index scheme declared at the
        // top, not in the FEATURE_/CODE_ scheme.
        code = new HashMap<Integer,Short>();
        // The buoy codes are lateral 0 to 5, then north 6, east 7, south 8 and west 9; the puts
        // list south before east. After those come isolated danger 10, safe water 11, special
        // purpose 12 and mooring buoy 13.
        code.put(R.id.ugc_buoysGreenLateral, (short)0);
        code.put(R.id.ugc_buoysRedLateral, (short)1);
        code.put(R.id.ugc_buoysGreenRed, (short)2);
        code.put(R.id.ugc_buoysRedGreen, (short)3);
        code.put(R.id.ugc_buoysGreenRedGreen, (short)4);
        code.put(R.id.ugc_buoysRedGreenRed, (short)5);
        code.put(R.id.ugc_buoysKeepNorth, (short)6);
        code.put(R.id.ugc_buoysKeepSouth, (short)8);
        code.put(R.id.ugc_buoysKeepEast, (short)7);
        code.put(R.id.ugc_buoysKeepWest, (short)9);
        code.put(R.id.ugc_buoysIsolatedDanger, (short)10);
        code.put(R.id.ugc_buoysSpecialPurpose, (short)12);
        code.put(R.id.ugc_buoysSafeWater, (short)11);
        code.put(R.id.ugc_buoysMooringBuoy, (short)13);


        // The beacon codes copy the buoy sequence value for value. They end with
        // ugc_beaconsDistanceMark at 13, where the buoys have the mooring buoy.
        code.put(R.id.ugc_beaconsGreenLateral, (short)0);
        code.put(R.id.ugc_beaconsRedLateral, (short)1);
        code.put(R.id.ugc_beaconsGreenRed, (short)2);
        code.put(R.id.ugc_beaconsRedGreen, (short)3);
        code.put(R.id.ugc_beaconsGreenRedGreen, (short)4);
        code.put(R.id.ugc_beaconsRedGreenRed, (short)5);
        code.put(R.id.ugc_beaconsKeepNorth, (short)6);
        code.put(R.id.ugc_beaconsKeepSouth, (short)8);
        code.put(R.id.ugc_beaconsKeepEast, (short)7);
        code.put(R.id.ugc_beaconsKeepWest, (short)9);
        code.put(R.id.ugc_beaconsIsolatedDanger, (short)10);
        code.put(R.id.ugc_beaconsSpecialPurpose, (short)12);
        code.put(R.id.ugc_beaconsSafeWater, (short)11);
        code.put(R.id.ugc_beaconsDistanceMark, (short)13);

        // CODE_TEXTNOTE is already a short, so it boxes to Short without the cast the literals
        // need.
        code.put(R.id.ugc_genericInfoTextNote, CODE_TEXTNOTE);
        code.put(R.id.ugc_genericInfoWaterTurbolance, (short)4);
        code.put(R.id.ugc_genericInfoFishingSpot, (short)1);
        code.put(R.id.ugc_genericInfoDivingSpot, (short)2);
        code.put(R.id.ugc_genericInfoSounding, (short)3);
        code.put(R.id.ugc_genericInfoCompositionOfSeabed, (short)0);
        code.put(R.id.ugc_genericInfoTrailHead, (short) 5);
        code.put(R.id.ugc_genericInfoWaterAccess, (short) 6);

        // The rock and wreck codes 0 to 11 follow the index constants for that category; for
        // example, ugc_rockWreckObstructionLockGate gives 10, the value of GATE.
        code.put(R.id.ugc_rockWreckObstructionRockDry, (short)0);
        code.put(R.id.ugc_rockWreckObstructionRockCoverUncover, (short)1);
        code.put(R.id.ugc_rockWreckObstructionUnderWater, (short)2);
        code.put(R.id.ugc_rockWreckObstructionBottomObstruction, (short)3);

        code.put(R.id.ugc_rockWreckObstructionWreckNonDangerous, (short)4);
        code.put(R.id.ugc_rockWreckObstructionWreckDangerous, (short)5);
        code.put(R.id.ugc_rockWreckObstructionWreckEmerging, (short)6);

        code.put(R.id.ugc_rockWreckObstructionOffShorePlatform, (short)7);
        code.put(R.id.ugc_rockWreckObstructionFishingFacility, (short)8);
        code.put(R.id.ugc_rockWreckObstructionPylonBridgeSupport, (short)9);
        code.put(R.id.ugc_rockWreckObstructionLockGate, (short)10);
        code.put(R.id.ugc_rockWreckObstructionDam, (short)11);
        // The light codes are red 0, green 1, yellow 2, white 3, any other colour 4, float 5 and
        // vessel 6.
        code.put(R.id.ugc_lightsGreen, (short)1 );
        code.put(R.id.ugc_lightsRed, (short)0 );
        code.put(R.id.ugc_lightsWhite, (short)3 );
        code.put(R.id.ugc_lightsAnyOtherColor, (short)4 );
        code.put(R.id.ugc_lightsYellow, (short)2 );
        code.put(R.id.ugc_lightsLightFloat, (short)5);
        code.put(R.id.ugc_lightsLightVessel, (short)6);

        // The shop codes use each index from 0 to 14 exactly once across these fifteen ids, from
        // ugc_shopsAndRepairsResturant at 0 to ugc_shopsAndRepairsPharmacy at 14.
        code.put(R.id.ugc_shopsAndRepairsBar, (short)1);
        code.put(R.id.ugc_shopsAndRepairsBoatDealerRepair, (short)7);
        code.put(R.id.ugc_shopsAndRepairsBoatKayakCharter, (short)6);
        code.put(R.id.ugc_shopsAndRepairsBoatYard, (short)10);
        code.put(R.id.ugc_shopsAndRepairsDivingSport, (short)5);
        code.put(R.id.ugc_shopsAndRepairsElectronicDealer, (short)9);
        code.put(R.id.ugc_shopsAndRepairsEngineDealer, (short)8);
        code.put(R.id.ugc_shopsAndRepairsFishingEquipment, (short)4);
        code.put(R.id.ugc_shopsAndRepairsGroceriesProvisioning, (short)3);
        code.put(R.id.ugc_shopsAndRepairsMarineApparel, (short)13);
        code.put(R.id.ugc_shopsAndRepairsMarineShopChandeller, (short)2);
        code.put(R.id.ugc_shopsAndRepairsOtherRepairs, (short)11);
        code.put(R.id.ugc_shopsAndRepairsResturant, (short)0);
        code.put(R.id.ugc_shopsAndRepairsYachtBrocker, (short)12);
        code.put(R.id.ugc_shopsAndRepairsPharmacy, (short)14);

        // The anchorage gets 0 and the mooring service 1, under category 8.
        code.put(R.id.ugc_anchorageMooringsAnchorage, (short)0);
        code.put(R.id.ugc_anchorageMooringsMooringService, (short)1);

        // The port codes also use each index from 0 to 14 once across fifteen ids. The values 0
        // and 11 come from the CODE_PORTSANDMARINAS_ constants rather than from literals.
        code.put(R.id.ugc_portsAndMarinasBoatRamp, (short)10);
        code.put(R.id.ugc_portsAndMarinasCoastGuardStation, (short)8);
        code.put(R.id.ugc_portsAndMarinasDinghyDock, (short)3);
        code.put(R.id.ugc_portsAndMarinasTravelLift, (short)9);
        code.put(R.id.ugc_portsAndMarinasFuelDock, (short)2);
        code.put(R.id.ugc_portsAndMarinasHarborMaster, (short)7);
        // CODE_PORTSANDMARINAS_MARINA is 0, which keeps the marina at index 0 here. It is the same
        // constant that forms the (0x101, 0) pair, so changing it changes both uses.
        code.put(R.id.ugc_portsAndMarinasMarina, CODE_PORTSANDMARINAS_MARINA);

        code.put(R.id.ugc_portsAndMarinasPortHarbor, (short)1);
        code.put(R.id.ugc_portsAndMarinasPublicDock, (short)4);
        code.put(R.id.ugc_portsAndMarinasTowingService, CODE_PORTSANDMARINAS_TOWINGSERVICE);
        code.put(R.id.ugc_portsAndMarinasWaterTaxi, (short)5);
        code.put(R.id.ugc_portsAndMarinasYachtClub, (short)6);
        code.put(R.id.ugc_portsAndMarinasMaritimeMuseum, (short)12);
        code.put(R.id.ugc_portsAndMarinasFerryDock, (short)13);

        code.put(R.id.ugc_portsAndMarinasSailingSchool, (short)14);
        // The seabed material codes run 0 to 13 in declaration order, from ugc_seabedMud to
        // ugc_seabedWeedKelp.
        code.put(R.id.ugc_seabedMud, (short)0);
        code.put(R.id.ugc_seabedClay, (short)1);
        code.put(R.id.ugc_seabedSlit, (short)2);
        code.put(R.id.ugc_seabedSand, (short)3);
        code.put(R.id.ugc_seabedStone, (short)4);
        code.put(R.id.ugc_seabedGravel, (short)5);
        code.put(R.id.ugc_seabedPebbles, (short)6);
        code.put(R.id.ugc_seabedCobbles, (short)7);
        code.put(R.id.ugc_seabedRock, (short)8);
        code.put(R.id.ugc_seabedLava, (short)9);
        code.put(R.id.ugc_seabedCoral, (short)10);
        code.put(R.id.ugc_seabedShells, (short)11);
        code.put(R.id.ugc_seabedBoulder, (short)12);
        code.put(R.id.ugc_seabedWeedKelp, (short)13);

        //mountain
        code.put(R.id.ugc_carParking, (short)0);
        // The mountain codes restart at 0 in each of the four mountain categories, so an index
        // means something only together with its category. For example, (1, 6) is ugc_baby_area
        // and (3, 6) is ugc_bungalow.
        code.put(R.id.ugc_touristic_office, (short)1);
        code.put(R.id.ugc_emergency_phone, (short)2);
        code.put(R.id.ugc_bus_stop, (short)3);
        code.put(R.id.ugc_panoramic_point, (short)4);
        code.put(R.id.ugc_public_wc, (short)5);
        code.put(R.id.ugc_first_aid, (short)6);
        code.put(R.id.ugc_lockers, (short)7);
        code.put(R.id.ugc_mountain_peak, (short)8);
        code.put(R.id.ugc_generic_info, (short)9);
        code.put(R.id.ugc_boarder_cross, (short)0);
        code.put(R.id.ugc_ski_cronotrail, (short)1);
        code.put(R.id.ugc_ski_crosscountry, (short)2);
        code.put(R.id.ugc_ski_freeride, (short)3);
        code.put(R.id.ugc_snow_tubing, (short)4);
        code.put(R.id.ugc_sledskid, (short)5);
        code.put(R.id.ugc_baby_area, (short)6);
        code.put(R.id.ugc_terrain_park, (short)7);
        code.put(R.id.ugc_ski_race_track, (short)8);
        code.put(R.id.ugc_ski_pass, (short)0);
        code.put(R.id.ugc_ski_services, (short)1);
        code.put(R.id.ugc_ski_rent, (short)2);
        code.put(R.id.ugc_ski_shop, (short)3);
        code.put(R.id.ugc_ski_resort, (short)4);
        code.put(R.id.ugc_recreationlodges, (short)0);
        code.put(R.id.ugc_restaurant, (short)1);
        code.put(R.id.ugc_bar, (short)2);
        code.put(R.id.ugc_hotel_motel, (short)3);
        code.put(R.id.ugc_bivouac, (short)4);
        code.put(R.id.ugc_picnic_site, (short)5);
        code.put(R.id.ugc_bungalow, (short)6);
        code.put(R.id.ugc_disco, (short)7);
        code.put(R.id.ugc_spa, (short)8);



        // iconLayout covers the same view ids as category and code, with one drawable for each.
        iconLayout = new HashMap<Integer, Integer>();
        // Each of the fourteen buoy ids has its own drawable here.
        iconLayout.put(R.id.ugc_buoysGreenLateral, R.drawable.buoys_byca61co);
        iconLayout.put(R.id.ugc_buoysRedLateral, R.drawable.buoys_byco60co);
        iconLayout.put(R.id.ugc_buoysGreenRed, R.drawable.buoys_byca75co);
        iconLayout.put(R.id.ugc_buoysRedGreen, R.drawable.buoys_byco74co);
        iconLayout.put(R.id.ugc_buoysGreenRedGreen, R.drawable.buoys_byca67co);
        iconLayout.put(R.id.ugc_buoysRedGreenRed, R.drawable.buoys_byco66co);
        iconLayout.put(R.id.ugc_buoysKeepNorth, R.drawable.buoys_bypl68co_top);
        iconLayout.put(R.id.ugc_buoysKeepSouth, R.drawable.buoys_bypl69co_top);
        iconLayout.put(R.id.ugc_buoysKeepEast, R.drawable.buoys_bypl70co_top);
        iconLayout.put(R.id.ugc_buoysKeepWest, R.drawable.buoys_bypl71co_top);
        iconLayout.put(R.id.ugc_buoysIsolatedDanger, R.drawable.buoys_bypl72co_top);
        iconLayout.put(R.id.ugc_buoysSpecialPurpose, R.drawable.buoys_bysr62co);
        iconLayout.put(R.id.ugc_buoysSafeWater, R.drawable.buoys_bypl73co);
        iconLayout.put(R.id.ugc_buoysMooringBuoy, R.drawable.buoys_mooringbuoy);

        //beacons_and_signs
        iconLayout.put(R.id.ugc_beaconsGreenLateral, R.drawable.beacons_bngn61co);
        // The beacon icons differ from the buoy icons for the same pattern, so the titles both
        // share still come with different pictures.
        iconLayout.put(R.id.ugc_beaconsRedLateral, R.drawable.beacons_bngn60co);
        iconLayout.put(R.id.ugc_beaconsGreenRed, R.drawable.beacons_bngn75co);
        iconLayout.put(R.id.ugc_beaconsRedGreen, R.drawable.beacons_bngn74co);
        iconLayout.put(R.id.ugc_beaconsGreenRedGreen, R.drawable.beacons_bngn67co);
        iconLayout.put(R.id.ugc_beaconsRedGreenRed, R.drawable.beacons_bngn66co);
        iconLayout.put(R.id.ugc_beaconsKeepNorth, R.drawable.beacons_bngn68co_top);
        iconLayout.put(R.id.ugc_beaconsKeepSouth, R.drawable.beacons_bngn69co);
        iconLayout.put(R.id.ugc_beaconsKeepEast, R.drawable.beacons_bngn70co_top);
        iconLayout.put(R.id.ugc_beaconsKeepWest, R.drawable.beacons_bngn71co_top);
        iconLayout.put(R.id.ugc_beaconsIsolatedDanger, R.drawable.beacons_bngn72co_top);
        iconLayout.put(R.id.ugc_beaconsSpecialPurpose, R.drawable.beacons_bngn63co);
        iconLayout.put(R.id.ugc_beaconsSafeWater, R.drawable.beacons_bngn73co);
        iconLayout.put(R.id.ugc_beaconsDistanceMark, R.drawable.poi_navigation_dsmk01co);

        //generic_info
        iconLayout.put(R.id.ugc_genericInfoTextNote, R.drawable.text_note);
        // These are the generic-info icons. The divespot drawable is used again below for
        // ugc_shopsAndRepairsDivingSport.
        iconLayout.put(R.id.ugc_genericInfoWaterTurbolance, R.drawable.poi_navigation_watu65c);
        iconLayout.put(R.id.ugc_genericInfoFishingSpot, R.drawable.poi_shops_fishspot);
        iconLayout.put(R.id.ugc_genericInfoDivingSpot, R.drawable.divespot);
        iconLayout.put(R.id.ugc_genericInfoSounding, R.drawable.poi_navigation_sounding);
        iconLayout.put(R.id.ugc_genericInfoCompositionOfSeabed,R.drawable.seabed_cbseabed);
        iconLayout.put(R.id.ugc_genericInfoTrailHead,R.drawable.trailhead_btn);
        iconLayout.put(R.id.ugc_genericInfoWaterAccess,R.drawable.wateraccess_btn);

        //rock_wreck_obstruction
        iconLayout.put(R.id.ugc_rockWreckObstructionRockDry, R.drawable.obstructions_rockdry);
        // These are the rock, wreck and obstruction icons, one for each of the twelve ids.
        iconLayout.put(R.id.ugc_rockWreckObstructionRockCoverUncover, R.drawable.obstructions_uwrk04c_red);
        iconLayout.put(R.id.ugc_rockWreckObstructionUnderWater, R.drawable.obstructions_uwrk03c);
        iconLayout.put(R.id.ugc_rockWreckObstructionBottomObstruction, R.drawable.obstructions_obst01co);
        iconLayout.put(R.id.ugc_rockWreckObstructionWreckNonDangerous, R.drawable.obstructions_wrck01co);
        iconLayout.put(R.id.ugc_rockWreckObstructionWreckDangerous, R.drawable.obstructions_wrck02co);
        iconLayout.put(R.id.ugc_rockWreckObstructionWreckEmerging, R.drawable.obstructions_wrck05co);
        iconLayout.put(R.id.ugc_rockWreckObstructionOffShorePlatform, R.drawable.poi_navigation_ofpf01co);
        iconLayout.put(R.id.ugc_rockWreckObstructionFishingFacility, R.drawable.poi_navigation_fishhaven);
        iconLayout.put(R.id.ugc_rockWreckObstructionPylonBridgeSupport, R.drawable.poi_navigation_fxpt01co);
        iconLayout.put(R.id.ugc_rockWreckObstructionLockGate, R.drawable.obstructions_gatecon);
        iconLayout.put(R.id.ugc_rockWreckObstructionDam, R.drawable.poi_navigation_dam);

        //lights
        iconLayout.put(R.id.ugc_lightsGreen, R.drawable.lights_lightgreen );
        // These are the light icons; the float and vessel lights have drawables separate from the
        // colour icons.
        iconLayout.put(R.id.ugc_lightsRed, R.drawable.lights_lightred );
        iconLayout.put(R.id.ugc_lightsWhite, R.drawable.lights_lightmagenta );
        iconLayout.put(R.id.ugc_lightsAnyOtherColor, R.drawable.lights_lightmagenta );
        iconLayout.put(R.id.ugc_lightsYellow, R.drawable.lights_lightyellow );
        iconLayout.put(R.id.ugc_lightsLightFloat, R.drawable.lights_ltft01co);
        iconLayout.put(R.id.ugc_lightsLightVessel, R.drawable.lights_ltvs01co);

        //shops_and_repairs
        iconLayout.put(R.id.ugc_shopsAndRepairsBar, R.drawable.poi_shops_bar);
        // In the shop icons, some drawables are shared: poi_shops_anch01o serves the boat dealer
        // and the chandler, and poi_shops_chandler serves groceries and apparel.
        iconLayout.put(R.id.ugc_shopsAndRepairsBoatDealerRepair, R.drawable.poi_shops_anch01o);
        iconLayout.put(R.id.ugc_shopsAndRepairsBoatKayakCharter, R.drawable.boatkayak_btn);
        iconLayout.put(R.id.ugc_shopsAndRepairsBoatYard, R.drawable.boatyard_btn);
        iconLayout.put(R.id.ugc_shopsAndRepairsDivingSport, R.drawable.divespot);
        iconLayout.put(R.id.ugc_shopsAndRepairsElectronicDealer, R.drawable.electronic_btn);
        iconLayout.put(R.id.ugc_shopsAndRepairsEngineDealer, R.drawable.engine_btn);
        iconLayout.put(R.id.ugc_shopsAndRepairsFishingEquipment, R.drawable.poi_shops_fish01o);
        iconLayout.put(R.id.ugc_shopsAndRepairsGroceriesProvisioning,R.drawable.poi_shops_chandler);
        iconLayout.put(R.id.ugc_shopsAndRepairsMarineApparel, R.drawable.poi_shops_chandler);
        iconLayout.put(R.id.ugc_shopsAndRepairsMarineShopChandeller, R.drawable.poi_shops_anch01o);
        iconLayout.put(R.id.ugc_shopsAndRepairsOtherRepairs, R.drawable.poi_shops_repa01o);
        iconLayout.put(R.id.ugc_shopsAndRepairsResturant, R.drawable.poi_shops_restaurant);
        iconLayout.put(R.id.ugc_shopsAndRepairsYachtBrocker, R.drawable.yachtbroker_btn);
        iconLayout.put(R.id.ugc_shopsAndRepairsPharmacy, R.drawable.pharmacy_btn);

        //anchorage_mooring
        iconLayout.put(R.id.ugc_anchorageMooringsAnchorage, R.drawable.poi_navigation_acar59c);
        // The mooring service has its own drawable, separate from the anchorage icon.
        iconLayout.put(R.id.ugc_anchorageMooringsMooringService, R.drawable.poi_navigation_mooringservice);

        //ports_and_marinas
        iconLayout.put(R.id.ugc_portsAndMarinasBoatRamp, R.drawable.poi_navigation_ramp01co);
        // Among the port icons, poi_shops_dock02 serves the dinghy, public and ferry docks, and
        // poi_navigation_harbourmaster serves port harbor, towing and water taxi.
        // ugc_portsAndMarinasHarborMaster uses harbourmaster_btn instead.
        iconLayout.put(R.id.ugc_portsAndMarinasCoastGuardStation, R.drawable.poi_navigation_cgst65co);
        iconLayout.put(R.id.ugc_portsAndMarinasDinghyDock, R.drawable.poi_shops_dock02);
        iconLayout.put(R.id.ugc_portsAndMarinasTravelLift, R.drawable.poi_navigation_dflt63co);
        iconLayout.put(R.id.ugc_portsAndMarinasFuelDock, R.drawable.poi_shops_gas001o);
        iconLayout.put(R.id.ugc_portsAndMarinasHarborMaster, R.drawable.harbourmaster_btn);
        iconLayout.put(R.id.ugc_portsAndMarinasMarina, R.drawable.poi_navigation_port59co);
        iconLayout.put(R.id.ugc_portsAndMarinasPublicDock, R.drawable.poi_shops_dock02);
        iconLayout.put(R.id.ugc_portsAndMarinasPortHarbor,R.drawable.poi_navigation_harbourmaster);
        iconLayout.put(R.id.ugc_portsAndMarinasTowingService, R.drawable.poi_navigation_harbourmaster);
        iconLayout.put(R.id.ugc_portsAndMarinasWaterTaxi,R.drawable.poi_navigation_harbourmaster);
        iconLayout.put(R.id.ugc_portsAndMarinasYachtClub, R.drawable.poi_navigation_helm01o);
        iconLayout.put(R.id.ugc_portsAndMarinasMaritimeMuseum, R.drawable.maritimemuseum_btn);
        iconLayout.put(R.id.ugc_portsAndMarinasFerryDock, R.drawable.poi_shops_dock02);
        iconLayout.put(R.id.ugc_portsAndMarinasSailingSchool, R.drawable.sailing_btn);

        //seabed
        iconLayout.put(R.id.ugc_seabedMud, R.drawable.seabed_mseabed);
        // Among the seabed icons, rock, lava and boulder share seabed_rseabed. seabed_cbseabed
        // serves both cobbles and the generic composition-of-seabed entry above.
        iconLayout.put(R.id.ugc_seabedClay, R.drawable.seabed_cyseabed);
        iconLayout.put(R.id.ugc_seabedSlit, R.drawable.seabed_siseabed);
        iconLayout.put(R.id.ugc_seabedSand, R.drawable.seabed_sseabed);
        iconLayout.put(R.id.ugc_seabedStone, R.drawable.seabed_stseabed);
        iconLayout.put(R.id.ugc_seabedGravel, R.drawable.seabed_gseabed);
        iconLayout.put(R.id.ugc_seabedPebbles, R.drawable.seabed_pseabed);
        iconLayout.put(R.id.ugc_seabedCobbles, R.drawable.seabed_cbseabed);
        iconLayout.put(R.id.ugc_seabedRock, R.drawable.seabed_rseabed);
        iconLayout.put(R.id.ugc_seabedLava, R.drawable.seabed_rseabed);
        iconLayout.put(R.id.ugc_seabedCoral, R.drawable.seabed_coseabed);
        iconLayout.put(R.id.ugc_seabedShells, R.drawable.seabed_shseabed);
        iconLayout.put(R.id.ugc_seabedBoulder, R.drawable.seabed_rseabed);
        iconLayout.put(R.id.ugc_seabedWeedKelp, R.drawable.seabed_wdseabed);

        //mountain
        iconLayout.put(R.id.ugc_carParking, R.drawable.car_parking_btn);
        // The mountain icons give one drawable per id, with ugc_bungalow reusing bivouac_btn.
        iconLayout.put(R.id.ugc_touristic_office, R.drawable.tourist_office_btn);
        iconLayout.put(R.id.ugc_emergency_phone, R.drawable.emergency_phone_btn);
        iconLayout.put(R.id.ugc_bus_stop, R.drawable.bus_stop_btn);
        iconLayout.put(R.id.ugc_panoramic_point, R.drawable.panoramic_view_btn);
        iconLayout.put(R.id.ugc_public_wc, R.drawable.wc_toilette_btn);
        iconLayout.put(R.id.ugc_first_aid, R.drawable.first_aid_btn);
        iconLayout.put(R.id.ugc_lockers, R.drawable.lockers_btn);
        iconLayout.put(R.id.ugc_mountain_peak, R.drawable.mountain_peak_btn);
        iconLayout.put(R.id.ugc_generic_info, R.drawable.generic_info_btn);
        iconLayout.put(R.id.ugc_boarder_cross, R.drawable.ski_boardercross_btn);
        iconLayout.put(R.id.ugc_ski_cronotrail, R.drawable.ski_cronotrail_btn);
        iconLayout.put(R.id.ugc_ski_crosscountry, R.drawable.ski_crosscountry_btn);
        iconLayout.put(R.id.ugc_ski_freeride, R.drawable.ski_freeride_btn);
        iconLayout.put(R.id.ugc_snow_tubing, R.drawable.snow_tubing_btn);
        iconLayout.put(R.id.ugc_sledskid, R.drawable.sledskid_btn);
        iconLayout.put(R.id.ugc_baby_area, R.drawable.baby_area_btn);
        iconLayout.put(R.id.ugc_terrain_park, R.drawable.terrain_park_btn);
        iconLayout.put(R.id.ugc_ski_race_track, R.drawable.ski_race_track_btn);
        iconLayout.put(R.id.ugc_ski_pass, R.drawable.ski_pass_btn);
        iconLayout.put(R.id.ugc_ski_services, R.drawable.ski_services_btn);
        iconLayout.put(R.id.ugc_ski_rent, R.drawable.ski_rent_btn);
        iconLayout.put(R.id.ugc_ski_shop, R.drawable.ski_shop_btn);
        iconLayout.put(R.id.ugc_ski_resort, R.drawable.ski_resort_btn);
        iconLayout.put(R.id.ugc_recreationlodges, R.drawable.recreationlodges_btn);
        iconLayout.put(R.id.ugc_restaurant, R.drawable.restaurant_btn);
        iconLayout.put(R.id.ugc_bar, R.drawable.bar_btn);
        iconLayout.put(R.id.ugc_hotel_motel, R.drawable.hotel_motel_btn);
        iconLayout.put(R.id.ugc_bivouac, R.drawable.bivouac_btn);
        iconLayout.put(R.id.ugc_picnic_site, R.drawable.picnic_site_btn);
        iconLayout.put(R.id.ugc_bungalow, R.drawable.bivouac_btn);
        iconLayout.put(R.id.ugc_disco, R.drawable.disco_btn);
        iconLayout.put(R.id.ugc_spa, R.drawable.spa__btn);

        // titleLayout holds string resource ids and is keyed like the other three view-id maps.
        titleLayout = new HashMap<Integer, Integer>();
        // These are the buoy titles; the beacon block below reuses each of these strings for the
        // same pattern.
        titleLayout.put(R.id.ugc_buoysGreenLateral, R.string.greenlateral);
        titleLayout.put(R.id.ugc_buoysRedLateral, R.string.redlateral);
        titleLayout.put(R.id.ugc_buoysGreenRed, R.string.greenred);
        titleLayout.put(R.id.ugc_buoysRedGreen, R.string.redgreen);
        titleLayout.put(R.id.ugc_buoysGreenRedGreen, R.string.greenredgreen);
        titleLayout.put(R.id.ugc_buoysRedGreenRed, R.string.redgreenred);
        titleLayout.put(R.id.ugc_buoysKeepNorth, R.string.keepnorth);
        titleLayout.put(R.id.ugc_buoysKeepSouth, R.string.keepsouth);
        titleLayout.put(R.id.ugc_buoysKeepEast, R.string.keepeast);
        titleLayout.put(R.id.ugc_buoysKeepWest, R.string.keepwest);
        titleLayout.put(R.id.ugc_buoysIsolatedDanger, R.string.isolateddanger);
        titleLayout.put(R.id.ugc_buoysSpecialPurpose, R.string.specialpurpose);
        titleLayout.put(R.id.ugc_buoysSafeWater, R.string.safewater);
        titleLayout.put(R.id.ugc_buoysMooringBuoy, R.string.mooringbuoy);

        //beacons_and_signs
        titleLayout.put(R.id.ugc_beaconsGreenLateral, R.string.greenlateral);
        // The beacon titles repeat the buoy strings, plus distancemark for the one beacon id with
        // no buoy of the same name.
        titleLayout.put(R.id.ugc_beaconsRedLateral, R.string.redlateral);
        titleLayout.put(R.id.ugc_beaconsGreenRed, R.string.greenred);
        titleLayout.put(R.id.ugc_beaconsRedGreen, R.string.redgreen);
        titleLayout.put(R.id.ugc_beaconsGreenRedGreen, R.string.greenredgreen);
        titleLayout.put(R.id.ugc_beaconsRedGreenRed, R.string.redgreenred);
        titleLayout.put(R.id.ugc_beaconsKeepNorth, R.string.keepnorth);
        titleLayout.put(R.id.ugc_beaconsKeepSouth, R.string.keepsouth);
        titleLayout.put(R.id.ugc_beaconsKeepEast, R.string.keepeast);
        titleLayout.put(R.id.ugc_beaconsKeepWest, R.string.keepwest);
        titleLayout.put(R.id.ugc_beaconsIsolatedDanger, R.string.isolateddanger);
        titleLayout.put(R.id.ugc_beaconsSpecialPurpose, R.string.specialpurpose);
        titleLayout.put(R.id.ugc_beaconsSafeWater, R.string.safewater);
        titleLayout.put(R.id.ugc_beaconsDistanceMark,R.string.distancemark);

        //generic_info
        titleLayout.put(R.id.ugc_genericInfoTextNote, R.string.textnote);
        // These are the generic-info titles, one string for each of the eight ids.
        titleLayout.put(R.id.ugc_genericInfoWaterTurbolance, R.string.waterturbulance);
        titleLayout.put(R.id.ugc_genericInfoFishingSpot, R.string.fishingspot);
        titleLayout.put(R.id.ugc_genericInfoDivingSpot,R.string.divingspot);
        titleLayout.put(R.id.ugc_genericInfoSounding,R.string.sounding);
        titleLayout.put(R.id.ugc_genericInfoCompositionOfSeabed,R.string.compositionofseabed);
        titleLayout.put(R.id.ugc_genericInfoTrailHead,R.string.trailhead);
        titleLayout.put(R.id.ugc_genericInfoWaterAccess,R.string.wateraccess);

        //rock_wreck_obstruction
        titleLayout.put(R.id.ugc_rockWreckObstructionRockDry, R.string.rockalwasydry);
        // These are the rock, wreck and obstruction titles, one string per id.
        titleLayout.put(R.id.ugc_rockWreckObstructionRockCoverUncover, R.string.rockcoveruncover);
        titleLayout.put(R.id.ugc_rockWreckObstructionUnderWater, R.string.rockunderwater);
        titleLayout.put(R.id.ugc_rockWreckObstructionBottomObstruction, R.string.bottomobstruction);
        titleLayout.put(R.id.ugc_rockWreckObstructionWreckNonDangerous, R.string.wrecknondangerous);
        titleLayout.put(R.id.ugc_rockWreckObstructionWreckDangerous, R.string.wreckdangerous);
        titleLayout.put(R.id.ugc_rockWreckObstructionWreckEmerging, R.string.wreckemerging);
        titleLayout.put(R.id.ugc_rockWreckObstructionOffShorePlatform, R.string.offshoreplatfmor);
        titleLayout.put(R.id.ugc_rockWreckObstructionFishingFacility, R.string.fishingfacility);
        titleLayout.put(R.id.ugc_rockWreckObstructionPylonBridgeSupport, R.string.pylonbridgesupport);
        titleLayout.put(R.id.ugc_rockWreckObstructionLockGate, R.string.lockgate);
        titleLayout.put(R.id.ugc_rockWreckObstructionDam, R.string.dam);

        //lights
        titleLayout.put(R.id.ugc_lightsGreen, R.string.green );
        // These are the light titles, one string for each of the seven light ids.
        titleLayout.put(R.id.ugc_lightsRed, R.string.red );
        titleLayout.put(R.id.ugc_lightsWhite, R.string.white );
        titleLayout.put(R.id.ugc_lightsAnyOtherColor, R.string.anyothercolor );
        titleLayout.put(R.id.ugc_lightsYellow, R.string.yellow );
        titleLayout.put(R.id.ugc_lightsLightFloat, R.string.ligthfloat);
        titleLayout.put(R.id.ugc_lightsLightVessel, R.string.ligthvessel);

        //shops_and_repairs
        titleLayout.put(R.id.ugc_shopsAndRepairsBar, R.string.bar);
        // These are the shop titles; ugc_shopsAndRepairsDivingSport takes the divingshop string.
        titleLayout.put(R.id.ugc_shopsAndRepairsBoatDealerRepair, R.string.boatdealerrepair);
        titleLayout.put(R.id.ugc_shopsAndRepairsBoatKayakCharter, R.string.boatkayakcharter);
        titleLayout.put(R.id.ugc_shopsAndRepairsBoatYard, R.string.boatyard);
        titleLayout.put(R.id.ugc_shopsAndRepairsDivingSport, R.string.divingshop);
        titleLayout.put(R.id.ugc_shopsAndRepairsElectronicDealer, R.string.electronicdealer);
        titleLayout.put(R.id.ugc_shopsAndRepairsEngineDealer, R.string.enginedealer);
        titleLayout.put(R.id.ugc_shopsAndRepairsFishingEquipment, R.string.fishingequipment);
        titleLayout.put(R.id.ugc_shopsAndRepairsGroceriesProvisioning,R.string.groceriesprovisioning);
        titleLayout.put(R.id.ugc_shopsAndRepairsMarineApparel, R.string.marineapparel);
        titleLayout.put(R.id.ugc_shopsAndRepairsMarineShopChandeller, R.string.marineshopchandeller);
        titleLayout.put(R.id.ugc_shopsAndRepairsOtherRepairs, R.string.otherrepairs);
        titleLayout.put(R.id.ugc_shopsAndRepairsResturant, R.string.restaurant);
        titleLayout.put(R.id.ugc_shopsAndRepairsYachtBrocker, R.string.yachtbroker);
        titleLayout.put(R.id.ugc_shopsAndRepairsPharmacy, R.string.pharmacy);

        //anchorage_mooring
        titleLayout.put(R.id.ugc_anchorageMooringsAnchorage, R.string.anchorage);
        // These are the anchorage and mooring-service titles, completing that category's two
        // entries.
        titleLayout.put(R.id.ugc_anchorageMooringsMooringService, R.string.mooringservice);

        //ports_and_marinas
        titleLayout.put(R.id.ugc_portsAndMarinasBoatRamp, R.string.boatramp);
        // These are the port titles. The ferry dock uses the terminal string and the maritime
        // museum the museum string.
        titleLayout.put(R.id.ugc_portsAndMarinasCoastGuardStation, R.string.coastguardstation);
        titleLayout.put(R.id.ugc_portsAndMarinasDinghyDock, R.string.dinghydock);
        titleLayout.put(R.id.ugc_portsAndMarinasTravelLift, R.string.travellift);
        titleLayout.put(R.id.ugc_portsAndMarinasFuelDock, R.string.fueldock);
        titleLayout.put(R.id.ugc_portsAndMarinasHarborMaster, R.string.harbormaster);
        titleLayout.put(R.id.ugc_portsAndMarinasMarina, R.string.marina);
        titleLayout.put(R.id.ugc_portsAndMarinasPublicDock, R.string.publicdock);
        titleLayout.put(R.id.ugc_portsAndMarinasPortHarbor,R.string.portharbor);
        titleLayout.put(R.id.ugc_portsAndMarinasTowingService, R.string.towingservice);
        titleLayout.put(R.id.ugc_portsAndMarinasWaterTaxi, R.string.watertaxi);
        titleLayout.put(R.id.ugc_portsAndMarinasYachtClub, R.string.yachtclub);
        titleLayout.put(R.id.ugc_portsAndMarinasMaritimeMuseum, R.string.museum);
        titleLayout.put(R.id.ugc_portsAndMarinasFerryDock,R.string.terminal);
        titleLayout.put(R.id.ugc_portsAndMarinasSailingSchool,R.string.sailschool);

        //seabed
        titleLayout.put(R.id.ugc_seabedMud,R.string.mud);
        // These are the seabed material titles, one string per material.
        titleLayout.put(R.id.ugc_seabedClay,R.string.clay);
        titleLayout.put(R.id.ugc_seabedSlit,R.string.slit);
        titleLayout.put(R.id.ugc_seabedSand,R.string.sand);
        titleLayout.put(R.id.ugc_seabedStone,R.string.stone);
        titleLayout.put(R.id.ugc_seabedGravel,R.string.gravel);
        titleLayout.put(R.id.ugc_seabedPebbles,R.string.pebbles);
        titleLayout.put(R.id.ugc_seabedCobbles,R.string.cobbles);
        titleLayout.put(R.id.ugc_seabedRock,R.string.rock);
        titleLayout.put(R.id.ugc_seabedLava,R.string.lava);
        titleLayout.put(R.id.ugc_seabedCoral,R.string.coral);
        titleLayout.put(R.id.ugc_seabedShells,R.string.shells);
        titleLayout.put(R.id.ugc_seabedBoulder,R.string.boulder);
        titleLayout.put(R.id.ugc_seabedWeedKelp,R.string.weedkelp);

        //mountain
        titleLayout.put(R.id.ugc_carParking, R.string.car_parking);
        // These are the mountain titles. ugc_restaurant and ugc_bar use the same restaurant and
        // bar strings as the shop entries, while each view id keeps its own key.
        titleLayout.put(R.id.ugc_touristic_office, R.string.touristic_office);
        titleLayout.put(R.id.ugc_emergency_phone, R.string.emergency_phone);
        titleLayout.put(R.id.ugc_bus_stop, R.string.bus_stop);
        titleLayout.put(R.id.ugc_panoramic_point, R.string.panoramic_point);
        titleLayout.put(R.id.ugc_public_wc, R.string.public_wc);
        titleLayout.put(R.id.ugc_first_aid, R.string.first_aid);
        titleLayout.put(R.id.ugc_lockers, R.string.lockers);
        titleLayout.put(R.id.ugc_mountain_peak, R.string.mountain_peak);
        titleLayout.put(R.id.ugc_generic_info, R.string.generic_info);
        titleLayout.put(R.id.ugc_boarder_cross, R.string.boarder_cross);
        titleLayout.put(R.id.ugc_ski_cronotrail, R.string.ski_cronotrail);
        titleLayout.put(R.id.ugc_ski_crosscountry, R.string.ski_crosscountry);
        titleLayout.put(R.id.ugc_ski_freeride, R.string.ski_freeride);
        titleLayout.put(R.id.ugc_snow_tubing, R.string.snow_tubing);
        titleLayout.put(R.id.ugc_sledskid, R.string.sledskid);
        titleLayout.put(R.id.ugc_baby_area, R.string.baby_area);
        titleLayout.put(R.id.ugc_terrain_park, R.string.terrain_park);
        titleLayout.put(R.id.ugc_ski_race_track, R.string.ski_race_track);
        titleLayout.put(R.id.ugc_ski_pass, R.string.ski_pass);
        titleLayout.put(R.id.ugc_ski_services, R.string.ski_services);
        titleLayout.put(R.id.ugc_ski_rent, R.string.ski_rent);
        titleLayout.put(R.id.ugc_ski_shop, R.string.ski_shop);
        titleLayout.put(R.id.ugc_ski_resort, R.string.ski_resort);
        titleLayout.put(R.id.ugc_recreationlodges, R.string.recreationlodges);
        titleLayout.put(R.id.ugc_restaurant, R.string.restaurant);
        titleLayout.put(R.id.ugc_bar, R.string.bar);
        titleLayout.put(R.id.ugc_hotel_motel, R.string.hotel_motel);
        titleLayout.put(R.id.ugc_bivouac, R.string.bivouac);
        titleLayout.put(R.id.ugc_picnic_site, R.string.picnic_site);
        titleLayout.put(R.id.ugc_bungalow, R.string.bungalow);
        titleLayout.put(R.id.ugc_disco, R.string.disco);
        // This is the last put. When the block ends, all six maps are filled, and no code in this
        // file changes them afterwards.
        titleLayout.put(R.id.ugc_spa, R.string.spa);

    }
}
