/*
 * Holds one high-score entry and moves it into and out of a MIDP record store as two text records:
 * the name, then the decimal score. readRecord fetches a pair by slot number and writeRecord
 * appends a new pair, so the pairing holds only if entries are written in slot order.
 */
import javax.microedition.rms.RecordStore;

final class Score {
    
    String name;
    int score;
    
    Score() {
        name = "PLAYER";
        score = 0;
    }
    
    Score(String name, int score) {
        this.name = name;
        this.score = score;
    }
    
    final boolean readRecord(RecordStore store, int at) {
        byte[] raw;
        byte[] rawScore;
        
        //check for invalid record id
        if (at < 0) {
            return false;
        }
        
        //calculate slot identifier: each score takes a name record and a value record
        at = 1 + 2 * at;
        
        // Slot 0 maps to records 1 and 2 and slot 2 to records 5 and 6, since record store ids
        // start at 1.
        try {
            raw = store.getRecord(0 + at);
            rawScore = store.getRecord(1 + at);
            
            name = new String(raw);
            // If the score text does not parse, name has already been replaced but score keeps its
            // old value, and the method returns false.
            score = Integer.parseInt(new String(rawScore));
            
            new StringBuffer().append("Score.readRecord: name=").append(name).append(" score=").append(score).toString();
            
            return true;
        } catch (Exception e) {
            new StringBuffer().append("Score.readRecord: ").append(e).toString();
            return false;
        }
    }

    final boolean writeRecord(RecordStore store) {
        byte[] bytes;
        String str;
        
        try {
            str = Integer.toString(score);
            
            bytes = name.getBytes();
            store.addRecord(bytes, 0, bytes.length);
            
            bytes = str.getBytes();
            store.addRecord(bytes, 0, bytes.length);
            
            new StringBuffer().append("Score.writeRecord: name=").append(name).append(" score=").append(score).toString();
            
            return true;
        } catch (Exception e) {
            new StringBuffer().append("Score.writeRecord: ").append(e).toString();
            return false;
        }
    }
    
}
