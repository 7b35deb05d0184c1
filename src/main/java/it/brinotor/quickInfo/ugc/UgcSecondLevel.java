/*
 * Shows the entries for one category chosen on the first screen and starts the final form for the
 * entry the user picks. onCreate keeps the incoming extras in getInfo and inflates the layout
 * whose id they carry. inflateInfo shows help text for that layout. inflateLayoutByType maps the
 * clicked entry id to a form layout and starts UgcFinalLayout2 with it and the coordinates. When
 * the form returns RESULT_EDITED, this screen reports RESULT_ADD to its caller and finishes.
 */
package it.brinotor.quickInfo.ugc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import it.brinotor.hd.TranslucentActivity;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

public class UgcSecondLevel extends TranslucentActivity
{

	private final String TAG= "UGCSECONDLEVEL";
	/**
	 * Extras from UgcPreferences: layoutId, CoordX, CoordY and catString. They are set in onCreate
	 * before generateLayout runs, and generateLayout, inflateInfo and fillInformationForLayout all
	 * read them.
	 */
	private Bundle getInfo= null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG,"DEBUG ONCREATE UGC PREFERENCES SECOND LEVEL");
		
		getInfo= getIntent().getExtras();
		
		generateLayout();
	
		
		
	}
	
	
	/**
	 * Inflates the layout sent by the first screen, so one activity serves every category. The
	 * title bar is set up after setContentView and shows the category text carried as catString,
	 * which is empty when the clicked view on the first screen was not a Button.
	 */
	public void generateLayout(){
		
		int layoutId=-1;
		
		// getInt gives 0 for an absent key, so this depends on the first screen putting layoutId,
		// which it does whenever it starts this activity.
		layoutId= getInfo.getInt("layoutId");

		setContentView(layoutId);
		

		TitleBarHandler tb= TitleBarHandler.createHandler(this);
		if(tb!= null) {
			tb.setBackButton(R.string.back,new View.OnClickListener() {			
				public void onClick(View v) {
					finish();
				}
			});
			tb.setTitle(getInfo.getString("catString"));
			tb.closeHandler();
		}
	
	}
	
	
	/**
	 * Shows a dialog of help text for the current category layout, chosen by the layoutId extra
	 * and not by the clicked view. A layout with no case, such as ugc_genericinfo from the text
	 * note button, leaves msg null, and no dialog is shown.
	 */
	public void inflateInfo(View v){
		
		int layoutId= getInfo.getInt("layoutId");
		CharSequence msg = null;
		switch (layoutId) 
		{
			case R.layout.ugc_anchoragesmoorings:
				msg = getText(R.string.info_anchoragesmoorings);
				break;
			case R.layout.ugc_beaconsandsigns:
				msg = getText(R.string.info_beacons);
				break;
			case R.layout.ugc_buoys:
				msg = getText(R.string.info_buoys);
				break;
			case R.layout.ugc_general_information:
				msg = getText(R.string.generic_info);
				break;
			case R.layout.ugc_ligths:
				msg = getText(R.string.info_ligths);
				break;
			case R.layout.ugc_portandmarinas:
				msg = getText(R.string.info_portsandmarinas);
				break;
			case R.layout.ugc_rockwreckobstruction:
				msg = getText(R.string.info_rockwreckobstruction);
				break;
			case R.layout.ugc_shopsandrepairs:
				msg = getText(R.string.info_shopsandrepairs);
				break;
			case R.layout.ugc_ski_activities:
				msg = getText(R.string.skiactivities);
				break;
			case R.layout.ugc_ski_lodge:
				msg = getText(R.string.recreationandlodges);
				break;
			case R.layout.ugc_ski_services:
				msg = getText(R.string.skiservices);
				break;
			default:
				break;			
		}
		// isFinishing is checked so no dialog opens over an activity that is already closing; the
		// dialog's only button just dismisses it.
		if (!isFinishing() && msg!=null)
		{
			AlertDialog.Builder d= new AlertDialog.Builder(this);
			d.setMessage(msg);
			d.setNegativeButton(getText(R.string.close), new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();					
				}
			});
			d.show();
		}
	}
	
	/**
	 * Maps the clicked entry's id to the form layout that fits it and starts UgcFinalLayout2 with
	 * that form. Many entries share one form. For example, every lights colour and several port
	 * and obstruction entries go to textnode_layout, and all seabed types, as well as the
	 * composition-of-seabed entry, go to seabed_layout.
	 */
	public void inflateLayoutByType(View view){
		
		Log.d(TAG,"DEBUG INFLATE LAYOUT BY ID UGC PREFERENCES" + view.getId());
		
		// Stays empty for ids not listed below, because default changes nothing, and this empty
		// Bundle is still sent on.
		Bundle info= new Bundle(); 
		
		int report_id = view.getId();
		switch(report_id)
		{

			case R.id.ugc_genericInfoTextNote:
			case R.id.ugc_genericInfoWaterTurbolance:
			case R.id.ugc_anchorageMooringsAnchorage:
			case R.id.ugc_genericInfoTrailHead:
			case R.id.ugc_genericInfoWaterAccess:
			case R.id.ugc_lightsRed:
			case R.id.ugc_lightsGreen:
			case R.id.ugc_lightsYellow:
			case R.id.ugc_lightsWhite:
			case R.id.ugc_lightsAnyOtherColor:
			case R.id.ugc_lightsLightFloat:
			case R.id.ugc_lightsLightVessel:
			case R.id.ugc_portsAndMarinasDinghyDock:
			case R.id.ugc_portsAndMarinasCoastGuardStation:
			case R.id.ugc_portsAndMarinasTravelLift:
			case R.id.ugc_portsAndMarinasBoatRamp:
			case R.id.ugc_portsAndMarinasFerryDock:
			case R.id.ugc_rockWreckObstructionOffShorePlatform:
			case R.id.ugc_rockWreckObstructionFishingFacility:
			case R.id.ugc_rockWreckObstructionPylonBridgeSupport:
			case R.id.ugc_rockWreckObstructionLockGate:
			case R.id.ugc_rockWreckObstructionDam:
				info= fillInformationForLayout(report_id, R.layout.textnode_layout);
				break;

			case R.id.ugc_genericInfoSounding:
				info= fillInformationForLayout(report_id, R.layout.sounding_layout);
				break;

			case R.id.ugc_genericInfoCompositionOfSeabed:
				info= fillInformationForLayout(report_id, R.layout.seabed_layout);
				break;

			case R.id.ugc_genericInfoFishingSpot:
			case R.id.ugc_genericInfoDivingSpot:
			case R.id.ugc_rockWreckObstructionRockDry:
			case R.id.ugc_rockWreckObstructionRockCoverUncover:
			case R.id.ugc_rockWreckObstructionUnderWater:
			case R.id.ugc_rockWreckObstructionBottomObstruction:
			case R.id.ugc_rockWreckObstructionWreckNonDangerous:
			case R.id.ugc_rockWreckObstructionWreckDangerous:
			case R.id.ugc_rockWreckObstructionWreckEmerging:
				info= fillInformationForLayout(report_id, R.layout.fishingspot_layout);
				break;

			case R.id.ugc_seabedMud:
			case R.id.ugc_seabedClay:
			case R.id.ugc_seabedSlit:
			case R.id.ugc_seabedSand:
			case R.id.ugc_seabedStone:
			case R.id.ugc_seabedGravel:
			case R.id.ugc_seabedPebbles:
			case R.id.ugc_seabedCobbles:
			case R.id.ugc_seabedRock: 
			case R.id.ugc_seabedLava:
			case R.id.ugc_seabedCoral:
			case R.id.ugc_seabedShells:
			case R.id.ugc_seabedBoulder:
			case R.id.ugc_seabedWeedKelp:
				info= fillInformationForLayout(report_id, R.layout.seabed_layout);
				break;

			case R.id.ugc_anchorageMooringsMooringService:		
			case R.id.ugc_portsAndMarinasFuelDock:
			case R.id.ugc_portsAndMarinasWaterTaxi:
			case R.id.ugc_portsAndMarinasYachtClub:
			case R.id.ugc_portsAndMarinasHarborMaster:
			case R.id.ugc_portsAndMarinasTowingService:
				// Mooring service and several harbour service entries use restaurant_layout_vhf
				// instead of restaurant_layout.
				info= fillInformationForLayout(report_id, R.layout.restaurant_layout_vhf);
				break;
			
			case R.id.ugc_beaconsGreenLateral:
			case R.id.ugc_beaconsRedLateral:
			case R.id.ugc_beaconsGreenRed:
			case R.id.ugc_beaconsRedGreen:
			case R.id.ugc_beaconsGreenRedGreen:
			case R.id.ugc_beaconsRedGreenRed:
			case R.id.ugc_beaconsKeepNorth:
			case R.id.ugc_beaconsKeepEast:
			case R.id.ugc_beaconsKeepSouth:
			case R.id.ugc_beaconsKeepWest:
			case R.id.ugc_beaconsIsolatedDanger:
			case R.id.ugc_beaconsSafeWater:
			case R.id.ugc_beaconsSpecialPurpose:
			case R.id.ugc_beaconsDistanceMark:
			case R.id.ugc_buoysGreenLateral:
			case R.id.ugc_buoysRedLateral:
			case R.id.ugc_buoysGreenRed:
			case R.id.ugc_buoysRedGreen:
			case R.id.ugc_buoysGreenRedGreen:
			case R.id.ugc_buoysRedGreenRed:
			case R.id.ugc_buoysKeepNorth:
			case R.id.ugc_buoysKeepEast:
			case R.id.ugc_buoysKeepSouth:
			case R.id.ugc_buoysKeepWest:
			case R.id.ugc_buoysIsolatedDanger:
			case R.id.ugc_buoysSafeWater:
			case R.id.ugc_buoysSpecialPurpose:
			case R.id.ugc_buoysMooringBuoy:
					info= fillInformationForLayout(report_id, R.layout.buoys_layout);
					break;
					
			case R.id.ugc_carParking:
			case R.id.ugc_touristic_office:
			case R.id.ugc_emergency_phone:
			case R.id.ugc_bus_stop:
			case R.id.ugc_panoramic_point:
			case R.id.ugc_public_wc:
			case R.id.ugc_first_aid:
			case R.id.ugc_lockers:
			case R.id.ugc_mountain_peak:
			case R.id.ugc_generic_info:
				{			
					// General-information entries reuse ugc_general_information, the same layout
					// id the first screen can send as a category list.
					info= fillInformationForLayout(report_id, R.layout.ugc_general_information);
					break;
				}
			
			case R.id.ugc_portsAndMarinasMarina:
			case R.id.ugc_portsAndMarinasPortHarbor:
				{			
					info= fillInformationForLayout(report_id, R.layout.marina_layout);
					break;
				}
			
			// These three cases have no statement of their own, so they fall through to the shop
			// entries and share restaurant_layout.
			case R.id.ugc_portsAndMarinasPublicDock:
			case R.id.ugc_portsAndMarinasMaritimeMuseum:
			case R.id.ugc_portsAndMarinasSailingSchool:
					
			case R.id.ugc_shopsAndRepairsResturant:		
			case R.id.ugc_shopsAndRepairsBar:
			case R.id.ugc_shopsAndRepairsMarineShopChandeller:
			case R.id.ugc_shopsAndRepairsGroceriesProvisioning:
			case R.id.ugc_shopsAndRepairsFishingEquipment:
			case R.id.ugc_shopsAndRepairsDivingSport:
			case R.id.ugc_shopsAndRepairsBoatKayakCharter:
			case R.id.ugc_shopsAndRepairsBoatDealerRepair:
			case R.id.ugc_shopsAndRepairsEngineDealer:
			case R.id.ugc_shopsAndRepairsElectronicDealer:
			case R.id.ugc_shopsAndRepairsBoatYard:
			case R.id.ugc_shopsAndRepairsOtherRepairs:
			case R.id.ugc_shopsAndRepairsYachtBrocker:
			case R.id.ugc_shopsAndRepairsMarineApparel:
			case R.id.ugc_shopsAndRepairsPharmacy:
			{
				info= fillInformationForLayout(report_id, R.layout.restaurant_layout);
				break;
			}
				
			case R.id.ugc_ski_services:
			case R.id.ugc_ski_pass:
			case R.id.ugc_ski_rent:
			case R.id.ugc_ski_shop:
			case R.id.ugc_ski_resort:
			{			
				// Like the general entries, the ski services, activities and lodge entries reuse
				// their category layouts as the form layout.
				info= fillInformationForLayout(report_id, R.layout.ugc_ski_services);
				break;
			}
			
			case R.id.ugc_boarder_cross:
			case R.id.ugc_ski_cronotrail:
			case R.id.ugc_ski_crosscountry:
			case R.id.ugc_ski_freeride:
			case R.id.ugc_snow_tubing:
			case R.id.ugc_sledskid:
			case R.id.ugc_baby_area:
			case R.id.ugc_terrain_park:
			case R.id.ugc_ski_race_track:
				{			
					info= fillInformationForLayout(report_id, R.layout.ugc_ski_activities);
					break;
				}
			
			case R.id.ugc_recreationlodges:
			case R.id.ugc_restaurant:
			case R.id.ugc_bar:
			case R.id.ugc_hotel_motel:
			case R.id.ugc_bivouac:
			case R.id.ugc_picnic_site:
			case R.id.ugc_bungalow:
			case R.id.ugc_disco:
			case R.id.ugc_spa: 
				{
					info= fillInformationForLayout(report_id, R.layout.ugc_ski_lodge);
					break;
				}
			
			default:
				break;
		}

		//inflate the next layout 
	
		Intent i= new Intent(this, UgcFinalLayout2.class);
		i.putExtras(info);
		
		// REQUEST_UGC is the request code; onActivityResult ignores it and acts on the result code
		// alone.
		startActivityForResult(i,UgcConstants.REQUEST_UGC);


	}
	
	
	
	/**
	 * Only RESULT_EDITED is handled. It is passed up as RESULT_ADD with the same data, which is
	 * the code UgcPreferences forwards again. Any other result leaves this list open so another
	 * entry can be picked.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.d(TAG,"DEBUG UGC SECOND LEVEL STRING RESULT onActivityResult " + resultCode);
		
		switch (resultCode) {
		case UgcConstants.RESULT_EDITED:
		{
			Log.d(TAG,"DEBUG UGC SECOND LEVEL STRING RESULT ");
			//echo this message to the upper level
			setResult(UgcConstants.RESULT_ADD,data);
			finish();
			break;
		}
		}
	}
	
	
	
	/**
	 * Builds the extras for the final form: the clicked entry id as layoutCategory, the chosen
	 * form as layoutId, and the coordinates copied from getInfo unchanged. Here layoutId names the
	 * form, not the category list this screen was given.
	 */
	private Bundle fillInformationForLayout(int category,int layoutid){
		Bundle tmp= new Bundle();
		tmp.putInt("layoutCategory", category);
		tmp.putInt("layoutId", layoutid);
		tmp.putInt("CoordX", getInfo.getInt("CoordX"));
		tmp.putInt("CoordY", getInfo.getInt("CoordY"));
		
		return tmp;
	}
	
}
