/*
 * Holds one poll question as Gson reads it from the JSON fields "question", "questionvotecount",
 * "options" and "questionid"; the fragment reads its text, vote count and options to draw it.
 */
package app.polls;

import com.google.gson.annotations.SerializedName;
import com.melvovio.app.modules.voting.Option;

import java.util.List;

public class PollQuestion {
	
	@SerializedName("question")
	private String question;
	
	/**
	 * The vote count stays the string it arrived as and is shown unchanged before the total-votes
	 * label.
	 */
	@SerializedName("questionvotecount")
	private String voteCount;
	
	@SerializedName("options")
	private List<Option> options;
	
	@SerializedName("questionid")
	private String questionId;
	
	public List<Option> getOptions() {
		return options;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public void setVoteCount(String voteCount) {
		this.voteCount = voteCount;
	}

	public void setOptions(List<Option> options) {
		this.options = options;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public String getVoteCount() {
		return voteCount;
	}

	public String getQuestionId() {
		return questionId;
	}

	public void onUpdate(String value){
	
	}
}
