package unnamed;

//
//레코드 저장소 항목의 키. 인덱스 내의 키 위치는 목록에 표시할 때의 행
//인덱스와 일치함.
//
final class RecordKey {

	private long timestamp; // 항목의 타임스탬프

	public int recordId; // 기초 저장소의 레코드 id

	private int sequence; // 비교에 쓰는 레코드 id

	public RecordKey(Track track) {
		this.recordId = track.getRecordId();
		this.timestamp = track.getTimestamp();
		this.sequence = track.getRecordId();
	}

	/**
	 * Timestamp wins when larger; between equal timestamps the larger sequence counts as newer.
	 */
	public final boolean isNewerThan(RecordKey other) {
		if (this.timestamp > other.timestamp) {
			return true;
		}
		if (this.timestamp == other.timestamp && this.sequence > other.sequence) {
			return true;
		}
		return false;
	}

}
