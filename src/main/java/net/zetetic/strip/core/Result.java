/*
 * Holds success or failure, tagged by a ResultStatus. Each private constructor leaves the other
 * field null, so a success has a null error and a failure a null value. Unlike Either, the getters
 * return null rather than throwing.
 */
package net.zetetic.strip.core;

public class Result<T> {
	private final ResultStatus status;
	private T value;
	private Error error;

	private Result(ResultStatus status, Error error){
		this.status = status;
		this.error = error;
	}

	private Result(ResultStatus status, T value){
		this.status = status;
		this.value = value;
	}

	public static <T> Result<T> Failure(Error error){
		return new Result<T>(ResultStatus.Failure, error);
	}

	public static <T> Result<T> Success(T value){
		return new Result<T>(ResultStatus.Success, value);
	}

	public Error getError() {
		return error;
	}

	public ResultStatus getStatus() {
		return status;
	}

	public T getValue() {
		return value;
	}

	public boolean hasValue(){
		return this.status == ResultStatus.Success;
	}
}
