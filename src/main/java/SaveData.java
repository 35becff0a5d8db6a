/*
 * Holds the game's settings, progress and last score, and stores them as twelve text records in a
 * MIDP RecordStore. writeRecord appends the values in a fixed order, and readRecord fetches them
 * back by record ids 1 to 12, so the two must keep the same order. Every number is written as
 * decimal text with Integer.toString and read back with Integer.parseInt. Both methods return
 * false instead of throwing when any step fails.
 */
import javax.microedition.rms.RecordStore;

final class SaveData {

  int lightOn = 1;
  int difficulty = 1;
  int goldLevel = 0;
  int platinumLevel = 0;
  int bonusLevel = 0;
  int soundOn = 0;
  int vibrationOn = 0;

    //
    //  Not used
    //
  int reserved;

    //
    //  Available status
    //
  boolean available = false;

    //
    //  Category info
    //
  int category = 0;
  int index = 0;

    //
    //  Score and bonus info
    //
  int score = 0;
  int timeBonus = 0;

  String playerName = "PLAYER";

  /**
   * lightOn and playerName keep their field initializers here. reserved is reset but is never
   * written or read.
   */
  SaveData() {
      difficulty = 1;
      goldLevel = 0;
      platinumLevel = 0;
      bonusLevel = 0;
      soundOn = 0;
      reserved = 0;
      vibrationOn = 1;
      vibrationOn = 0;
      available = false;
      category = 0;
      index = 0;
      score = 0;
      timeBonus = 0;
  }

  final boolean readRecord( RecordStore rs ) {
    try {
        // All twelve records are fetched before any field is set, so a missing record fails
        // without changing a field. A bad number in a later record still leaves the earlier fields
        // already updated.
        byte[] rVersion = rs.getRecord(1);
        byte[] rGoldLevel = rs.getRecord(2);
        byte[] rLightLevel = rs.getRecord(3);
        byte[] rPlatinumLevel = rs.getRecord(4);
        byte[] rSound = rs.getRecord(5);
        byte[] rVibration = rs.getRecord(6);
        byte[] rPName = rs.getRecord(7);
        byte[] rAvailable = rs.getRecord(8);
        byte[] rCategory = rs.getRecord(9);
        byte[] rIndex = rs.getRecord(10);
        byte[] rScore = rs.getRecord(11);
        byte[] rTimeBonus = rs.getRecord(12);

        //
        //  Read saved difficulty
        //
        difficulty = Integer.parseInt(new String( rVersion ));

        //
        //  Load gold level
        //
        goldLevel = Integer.parseInt(new String( rGoldLevel ));

        //
        //  Load platinum level
        //
        platinumLevel = Integer.parseInt(new String( rPlatinumLevel ));

        //
        //  Load light level
        //
        lightOn = Integer.parseInt(new String( rLightLevel ));

        //
        //  Load sound level
        //
        soundOn = Integer.parseInt(new String( rSound ));

        //
        //  Load vibration level
        //
        vibrationOn = Integer.parseInt(new String( rVibration ));

        //
        //  Parse player name
        //
        playerName = new String( rPName );

        //
        //  Parse available
        //
        if(Integer.parseInt(new String(rAvailable)) == 1) {
            available = true;
        } else {
            available = false;
        }

        //
        //  Parse category info
        //
        category = Integer.parseInt(new String(rCategory));
        index = Integer.parseInt(new String(rIndex));

        //
        //  Parse score and bonus info
        //
        score = Integer.parseInt(new String( rScore ));
        timeBonus = Integer.parseInt(new String( rTimeBonus ));

	return true;
    } catch(Exception e) {
    }
    return false;
  }

  final boolean writeRecord(RecordStore rs) {
    try {
        // readRecord finds these values only if they land at ids 1 to 12, which addRecord hands
        // out in call order starting from a store with no records. Note that record 2 holds the
        // gold level and record 3 the light level, unlike the field order.
        String version = Integer.toString(difficulty);
        String cLightLevel = Integer.toString(lightOn);
        String cGoldLevel = Integer.toString(goldLevel);
        String cPlatinumLevel = Integer.toString(platinumLevel);
        String cSound = Integer.toString(soundOn);
        String cVibration = Integer.toString(vibrationOn);
        String cAvailable = Integer.toString( available ? 1 : 0 );
        String cCategory = Integer.toString( category );
        String cIndex = Integer.toString( index );
        String cScore = Integer.toString( score );
        String cTimeBonus = Integer.toString( timeBonus );

        //
        //  Save difficulty to record 1
        //
        rs.addRecord(version.getBytes(), 0, version.length());

        //
        //  Save gold level to record 2
        //
        rs.addRecord( cGoldLevel.getBytes(), 0, cGoldLevel.length());

        //
        //  Save light level to record 3
        //
        rs.addRecord( cLightLevel.getBytes(), 0, cLightLevel.length());

        //
        //  Save platinum level to record 4
        //
        rs.addRecord( cPlatinumLevel.getBytes(), 0, cPlatinumLevel.length());

        //
        //  Save sound level to record 5
        //
        rs.addRecord( cSound.getBytes(), 0, cSound.length());


        //
        //  Save vibration level to record 6
        //
        rs.addRecord( cVibration.getBytes(), 0, cVibration.length());

        //
        //  Save player name and available flag (records 7 and 8)
        //
        rs.addRecord(playerName.getBytes(), 0, playerName.getBytes().length);
        // The player name above is stored with its byte count because getBytes can produce more
        // bytes than characters. The numeric strings hold only digits and an optional minus sign,
        // so length() equals their byte count.
        rs.addRecord( cAvailable.getBytes(), 0, cAvailable.length());

        //
        //  Category and index info to records 9 and 10
        //
        rs.addRecord(cCategory.getBytes(), 0, cCategory.length());
        rs.addRecord(cIndex.getBytes(), 0, cIndex.length());

        //
        //  Score and bonus information
        //
        rs.addRecord(cScore.getBytes(), 0, cScore.length());
        rs.addRecord(cTimeBonus.getBytes(), 0, cTimeBonus.length());

	return true;
    } catch(Exception e) {
    }
    // Any exception, such as a full store, returns false, and the records added before the failure
    // stay in the store.
    return false;
  }

}
