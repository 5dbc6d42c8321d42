package unnamed;

/**
 * One quiz question of CardData.getQuestions(): its text and optionCount answer options.
 */
public final class QuizQuestion {
	public String text;
	public String[] options;
	public byte optionCount;
}
