package com.welbenex.pgm;

import com.welbenex.ecs.exec.BignumType;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.DisplayH;
import com.welbenex.ecs.exec.PackedDecimalI;
import com.welbenex.pgm.exception.SumOverflowException;
import com.welbenex.pgm.sort.ComparissonOperator;
import com.welbenex.pgm.sort.ComplexExpression;
import com.welbenex.pgm.sort.ConditionOperators;
import com.welbenex.pgm.sort.IncludeCondition;
import com.welbenex.pgm.sort.SORTExpression;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

public class SortUtils {

  private static final Logger logger = Logger.getLogger(SortUtils.class.getName());
  private static final String CHARACTER_PATTERN = "^\\d*[C](.)*";
  private static final String HEXADECIMAL_PATTERN = "^\\d*X'(.)*";
  private final Charset charset;

  /**
   * Default constructor for the class, the charset is set to ISO-8859-1.
   */
  public SortUtils() {
    this.charset = StandardCharsets.ISO_8859_1;
  }

  /**
   * Constructor for the class which receive a charset as the argument.
   * @param charset the encoding for the class.
   */
  public SortUtils(Charset charset) {
    this.charset = charset;
  }

  /**
   * Build a list of SortFieldSpec from SORTExpression.
   *
   * @param sortExpressions list of SORTExpression.
   * @return a list of SortFieldSpec.
   */
  public List<UtilsParser.SortFieldSpec> getSortFieldSpecs(List<SORTExpression> sortExpressions) {
    List<UtilsParser.SortFieldSpec> sortFieldSpecs = new ArrayList<>();
    for (SORTExpression expression : sortExpressions) {
      UtilsParser.SortFieldSpec sortFieldSpec = new UtilsParser.SortFieldSpec();
      sortFieldSpec.start = expression.fieldStart;
      sortFieldSpec.length = expression.fieldLength;
      sortFieldSpec.format = expression.format;
      sortFieldSpec.ascending = expression.ascending;
      sortFieldSpecs.add(sortFieldSpec);
    }
    return sortFieldSpecs;
  }

  /**
   * Evaluate the List of conditions for the given record and isInclude property.
   *
   * @param record the record to be evaluated.
   * @param includeConditions the INCLUDE/OMIT conditions from UtilsParser.
   * @param isInclude should the conditions be INCLUDED if 'true' or OMITTED if 'false'.
   * @return true if the record is valid for INCLUDED, or applicable for OMIT.
   */
  public boolean isConditionApplied(byte[] record, List<IncludeCondition> includeConditions,
      boolean isInclude) {
    if (includeConditions == null || includeConditions.isEmpty()) {
      return true;
    }

    boolean currentCondition;
    boolean includeRecord = true;

    for (int i = 0; i < includeConditions.size(); i++) {
      //If condition doesn't have any brackets take only this condition for evaluation.
      if (!includeConditions.get(i).expression.openingBracket) {
        //Boolean expression for one condition (without any brackets).
        currentCondition = evaluateCondition(includeConditions.get(i), record);

        //If there is no operator only one include / omit condition exist.
        if (includeConditions.get(i).expression.conditionOP == null) {
          // A condition with no operator is taken as the last one; it ends the running AND chain.
          includeRecord = includeRecord && currentCondition;
          //If an OR is spotted, evaluate if true.
        } else if (includeConditions.get(i).expression.conditionOP == ConditionOperators.OR) {
          // AND binds before OR: includeRecord holds the AND chain since the last OR, so
          // A AND B OR C is (A AND B) OR C. A true chain decides; a false one starts anew.
          if (includeRecord && currentCondition) {
            break;
          }
          includeRecord = true;
          //If an AND is spotted, evaluate if false.
        } else if (includeConditions.get(i).expression.conditionOP == ConditionOperators.AND) {
          if (!currentCondition) {
            includeRecord = false;
          }
        }
      } else {
        //In case there is a bracket for a condition, take into consideration all the conditions
        //and evaluate.
        List<IncludeCondition> currentConditions = new ArrayList<>();
        // All conditions up to and including the one marked closingBracket form one group. The
        // group's result is then joined using the operator on its last (closing) condition, since
        // i now points there. A bracket that is never closed runs past the list end and throws.
        while (!includeConditions.get(i).expression.closingBracket) {
          currentConditions.add(includeConditions.get(i));
          i++;
        }
        currentConditions.add(includeConditions.get(i));

        currentCondition = getPartialCondition(currentConditions, record);
        //If there is no operator only one include / omit condition exist.
        if (includeConditions.get(i).expression.conditionOP == null) {
          includeRecord = includeRecord && currentCondition;
          //If an OR is spotted, evaluate if true.
        } else if (includeConditions.get(i).expression.conditionOP == ConditionOperators.OR) {
          if (includeRecord && currentCondition) {
            break;
          }
          includeRecord = true;
          //If an AND is spotted, evaluate if false.
        } else if (includeConditions.get(i).expression.conditionOP == ConditionOperators.AND) {
          if (!currentCondition) {
            includeRecord = false;
          }
        }
      }
    }

    if (isInclude) {
      return includeRecord;
    } else {
      // OMIT inverts the include result. An empty or null condition list returns true before this
      // point, so it keeps every record even for OMIT.
      return !includeRecord;
    }
  }

  /**
   * Evaluate the conditions from the ones obtained from a parenthesis.
   *
   * @param currentConditions conditions associated to a parenthesis from the SORT type.
   * @param record the given record to be compared with the conditions.
   * @return true if the record is valid for the specific conditions.
   */
  private boolean getPartialCondition(List<IncludeCondition> currentConditions, byte[] record) {
    boolean currentCondition;
    boolean andChain = true;
    // AND binds before OR: andChain holds the AND chain since the last OR. A true chain at an OR
    // decides the group; else the last condition ends the chain and decides it.
    for (int i = 0; i < currentConditions.size() - 1; i++) {
      currentCondition = evaluateCondition(currentConditions.get(i), record);

      if (currentConditions.get(i).expression.conditionOP == ConditionOperators.OR) {
        if (andChain && currentCondition) {
          return true;
        }
        andChain = true;
      } else if (currentConditions.get(i).expression.conditionOP == ConditionOperators.AND) {
        if (!currentCondition) {
          andChain = false;
        }
      }
    }

    return andChain && evaluateCondition(currentConditions.get(currentConditions.size() - 1), record);
  }

  /**
   * Evaluate if the record is valid for the given condition.
   *
   * @param includeCondition the condition to be checked.
   * @param record the given record to be compared with the condition.
   * @return true if the record is valid for the condition.
   */
  private boolean evaluateCondition(IncludeCondition includeCondition, byte[] record) {
    String comparisonValue = includeCondition.expression.comparisonValue;

    int result = getResultFromComparison(record, comparisonValue, includeCondition);

    //Compare the result based on the operator from the condition.
    if (includeCondition.expression.comparrisonOP == ComparissonOperator.EQ) {
      return result == 0;
    } else if (includeCondition.expression.comparrisonOP == ComparissonOperator.NE) {
      return result != 0;
    } else if (includeCondition.expression.comparrisonOP == ComparissonOperator.GT) {
      return result > 0;
    } else if (includeCondition.expression.comparrisonOP == ComparissonOperator.LT) {
      return result < 0;
    } else if (includeCondition.expression.comparrisonOP == ComparissonOperator.GE) {
      return result >= 0;
    } else {
      // Any operator other than EQ, NE, GT, LT and GE is treated as LE.
      return result <= 0;
    }
  }

  /**
   * Compare the taken part of record with the given condition from the SORT type.
   *
   * @param record the record taken as whole with all the fields.
   * @param comparisonValue the value that will be compared with a determined part of 'record'.
   * @param includeCondition the condition from SORT type.
   * @return 0 if the condition is valid, a negative value if the part of the record is lesser
   *         than the comparison value, otherwise a positive value.
   */
  private int getResultFromComparison(byte[] record, String comparisonValue,
      IncludeCondition includeCondition) {
    //Get the part from the given record, based on the start index and length from the condition.
    ComplexExpression expression = includeCondition.expression;
    // fieldStart is 1-based. Example: start 5, length 3 copies bytes 4..6. A range past the record
    // end is zero-padded by copyOfRange, but a start below 1 throws.
    byte[] leftHandSideValue = Arrays.copyOfRange(
        record, expression.fieldStart - 1, expression.fieldStart + expression.fieldLength - 1
    );
    int result;
    if (expression.format.equals("CH")) {
      //Format type CH => compare part of record with comparison value from condition.
      String lhs = new String(leftHandSideValue, charset);
      String rhs = new String(comparisonValue.getBytes(charset), charset);
      // For CH, a field that contains the comparison text anywhere counts as equal (result 0), not
      // only an exact match. Any other case falls through to the byte-wise comparator.
      if (lhs.contains(rhs)) {
        return 0;
      }
      result = FieldComparator.CH.compareFields(leftHandSideValue, rhs.getBytes(charset), charset);
    } else if (expression.format.equals("BI")) {
      //Format type BI => compare part of record with comparison value from condition.
      result = FieldComparator.BI.compareFields(
          leftHandSideValue, comparisonValue.getBytes(charset), charset
      );
    } else if (expression.format.equals("ZD")) {
      //Format type ZD => compare part of record with comparison value from condition.
      result = FieldComparator.ZD.compareFields(
          leftHandSideValue, comparisonValue.getBytes(charset), charset
      );
    } else if (expression.format.equals("PD")) {
      //Format type PD => compare part of record with comparison value from condition.
      BigDecimal rightHandSide = new BigDecimal(comparisonValue);
      BigDecimal leftHandSide = FieldComparator.toBigDecimal(
          new PackedDecimalI(), leftHandSideValue
      );
      // The packed value is scaled up by 10^scale to compare as an unscaled integer against the
      // comparison value. Example: 12.34 with scale 2 becomes 1234.
      int scale = leftHandSide.scale();
      BigDecimal multiply = BigDecimal.valueOf(Math.pow(10, scale));
      leftHandSide = leftHandSide.multiply(multiply);
      result = leftHandSide.compareTo(rightHandSide);
    } else {
      //Format is something else besides CH, BI, ZD or PD => format is invalid.
      throw new IllegalArgumentException("Condition format is invalid!");
    }
    return result;
  }

  /**
   * Manipulate a given record based on the given fields and return the new-modified record.
   *
   * @param oldRecord the record before any changes.
   * @param inRecOutRecFields given record fields to be processed.
   * @param newLength new-modified record length.
   * @return given modified record based on the given fields.
   */
  public byte[] manipulateRecord(byte[] oldRecord, List<String> inRecOutRecFields, int[] newLength) {

    if (inRecOutRecFields == null) {
      return oldRecord;
    }

    int inRecOutRecFieldsSize = inRecOutRecFields.size();
    // newLength is a one-element out-parameter. It is reset here and ends up holding the total
    // byte length of the built record. A null field list returns before this, leaving it
    // unchanged.
    newLength[0] = 0;

    List<Byte> newRecord = new ArrayList<>();

    for (int i = 0; i < inRecOutRecFieldsSize; i++) {
      String field = inRecOutRecFields.get(i).trim();

      //If field is only numeric add substring from 'oldRecord' starting from start index
      if (field.matches("\\d+")) {
        int startPosition = Integer.parseInt(field);
        // A numeric field is a start/length pair, so the next list entry is consumed as the
        // length. A trailing start with no length throws.
        int length = Integer.parseInt(inRecOutRecFields.get(++i));
        newLength[0] += length;

        byte[] byteField = Arrays.copyOfRange(
            oldRecord, startPosition - 1, startPosition + length - 1
        );
        addToNewRecord(newRecord, byteField);

        //If field matches character pattern, number or character is taken into consideration.
      } else if (field.matches(CHARACTER_PATTERN)) {
        newLength[0] += addCharactersConstantToNewRecord(newRecord, field, 'C', false);

        //If field matches hexadecimal pattern, number or character is taken into consideration.
      } else if (field.matches(HEXADECIMAL_PATTERN)) {
        newLength[0] += addCharactersConstantToNewRecord(newRecord, field, 'X', false);

        //Record doesn't match the pattern so add a ' ' for as many times as needed.
      } else {
        // Anything that matches neither pattern is treated as a blank fill. Its text before the
        // first 'X' gives the count of spaces.
        newLength[0] += addCharactersConstantToNewRecord(newRecord, field, 'X', true);
      }
    }
    return toPrimitiveByteArray(newRecord);
  }

  /**
   * Add to the given record as many constant characters as specified by field and constant type.
   *
   * @param newRecord the initial record.
   * @param field field parsed from the utils file.
   * @param constant it can be C or X depending what is needed.
   * @param isBlankSpaceConstant if is 'true' then only blank spaces will be added to the record,
   *                            otherwise the value between apostrophes in the field is
   *                            processed.
   * @return added length of constants to newRecord.
   */
  private int addCharactersConstantToNewRecord (List<Byte> newRecord, String field, char constant,
      boolean isBlankSpaceConstant) {
    int cPosition = field.indexOf(constant);

    int numberOfTimes = 1;
    // A leading number before C or X is the repeat count. With no number the count is 1. Example:
    // "3C'AB'" adds "AB" three times, 6 bytes in all.
    if (cPosition != 0) {
      numberOfTimes = Integer.parseInt(field.substring(0, cPosition));
    }

    byte[] constantByteValue;
    if (isBlankSpaceConstant) {
      constantByteValue = new byte[numberOfTimes];
      Arrays.fill(constantByteValue, (byte) ' ');
      addToNewRecord(newRecord, constantByteValue);
      return numberOfTimes;
    } else {
      String characterValue = field.substring(field.indexOf('\'') + 1, field.lastIndexOf('\''));

      //Obtain the byte array of the EBCIDIC value if constant is 'X'.
      if (constant == 'X') {
        try {
          // Hex constants are decoded as IBM-273 text and then re-encoded in this instance's
          // charset. This way the bytes written match the record encoding.
          constantByteValue = new String(
              DatatypeConverter.parseHexBinary(characterValue), "IBM-273"
          ).getBytes(charset);
        } catch (UnsupportedEncodingException e) {
          logger.warning("There is a problem with parsing a constant hexadecimal value to "
              + "ebcidic");
          constantByteValue = new byte[0];
        }
      } else {
        //Else process as usual.
        constantByteValue = characterValue.getBytes(charset);
      }

      for (int num = numberOfTimes; num > 0; num--) {
        addToNewRecord(newRecord, constantByteValue);
      }
    }
    // The returned length counts the encoded constant bytes. This can differ from the character
    // count for multibyte charsets.
    return numberOfTimes * constantByteValue.length;
  }

  /**
   * Add all bytes from byteField to newRecord.
   *
   * @param newRecord the new record list.
   * @param byteField the data to be added to the newRecord list.
   */
  private void addToNewRecord(List<Byte> newRecord, byte[] byteField) {
    for (byte b : byteField) {
      newRecord.add(b);
    }
  }

  /**
   * Converts a list of bytes into a primitive byte array.
   *
   * @param newRecord the list of bytes to be transformed.
   * @return byte array corresponding to the list.
   */
  private byte[] toPrimitiveByteArray(List<Byte> newRecord) {
    byte[] result = new byte[newRecord.size()];
    int i = 0;
    for (Byte b : newRecord) {
      result[i++] = b;
    }
    return result;
  }

  private static class SumExpression {

    int startIndex;
    int endIndex;
    String format;
  }

  /**
   * Get records summed entirely by SUM from UtilsParser, or if sumFields is equal to 'NONE'
   * then only duplicates are not taken into consideration based on sort fields.
   *
   * @param recordLength length of the output file record.
   * @return a list of summed records by sort fields, as byte arrays.
   */
  public List<byte[]> getSummedRecords(File outputFile, int[] recordLength,
      List<String> parsedSumFields, List<UtilsParser.SortFieldSpec> sortFieldSpecs)
      throws IOException {

    List<byte[]> summedResult = new ArrayList<>();

    boolean isSumFieldNone = false;
    // A null list or a single entry (such as NONE) means duplicates on the sort fields are
    // collapsed without summing.
    if (parsedSumFields == null || parsedSumFields.size() == 1) {
      isSumFieldNone = true;
    }

    List<SumExpression> sumExpressions = getSumExpressions(parsedSumFields);
    try (InputStream inputStream = new FileInputStream(outputFile)) {
      byte[] currentRecord = new byte[recordLength[0]];

      //Get first record as byte array
      if (inputStream.read(currentRecord) == -1) {
        return summedResult;
      }
      // This is a copy because currentRecord is reused as the read buffer for every later record.
      byte[] firstRecord = Arrays.copyOf(currentRecord, recordLength[0]);

      BigDecimal[] currentSumByFields;
      if (parsedSumFields == null) {
        currentSumByFields = new BigDecimal[0];
      } else {
        currentSumByFields = new BigDecimal[parsedSumFields.size() / 3];
      }

      setInitialSumFromFirstRecordFields(firstRecord, currentSumByFields, sumExpressions);

      byte[] oldRecord;
      while ((inputStream.read(currentRecord)) != -1) {
        //Records equal on all sort fields
        if (areRecordsEqualOnSortFields(firstRecord, currentRecord, sortFieldSpecs)) {
          if (!isSumFieldNone) {
            addCurrentRecordNumFieldsToSum(currentRecord, currentSumByFields, sumExpressions);
          }
        } else {
          //New sum for different sort fields
          updateFirstRecordWithSummedFields(firstRecord, currentSumByFields, sumExpressions);

          // The finished group's first record, rewritten with the group totals, is emitted before
          // the next group starts.
          summedResult.add(firstRecord);

          oldRecord = currentRecord;
          firstRecord = Arrays.copyOf(oldRecord, recordLength[0]);
          setInitialSumFromFirstRecordFields(firstRecord, currentSumByFields, sumExpressions);
        }
      }
      // The last group is never closed inside the loop, so it is flushed here.
      updateFirstRecordWithSummedFields(firstRecord, currentSumByFields, sumExpressions);

      summedResult.add(firstRecord);
    }
    return summedResult;
  }

  /**
   * Set to 'currentSum' the corresponding value by each sum expression from the first record.
   *
   * @param firstRecord the record as byte array.
   * @param currentSumByFields list of all current sums.
   * @param sumExpressions list of all sum expressions.
   */
  private void setInitialSumFromFirstRecordFields(byte[] firstRecord,
      BigDecimal[] currentSumByFields, List<SumExpression> sumExpressions) {
    for (int i = 0; i < sumExpressions.size(); i++) {
      SumExpression sumExpression = sumExpressions.get(i);

      BigDecimal value = toBigDecimalByPositionAndFormat(
          firstRecord, sumExpression.startIndex, sumExpression.endIndex, sumExpression.format
      );

      currentSumByFields[i] = value;
    }
  }

  /**
   * Add to 'currentSum' the corresponding part of the 'currentRecord' by each sum expression.
   *
   * @param currentRecord the record as byte array.
   * @param currentSumByFields list of all current sums.
   * @param sumExpressions list of all sum expressions.
   */
  private void addCurrentRecordNumFieldsToSum(byte[] currentRecord,
      BigDecimal[] currentSumByFields, List<SumExpression> sumExpressions) {
    for (int i = 0; i < sumExpressions.size(); i++) {
      SumExpression sumExpression = sumExpressions.get(i);

      BigDecimal oldValue = currentSumByFields[i];
      BigDecimal value = toBigDecimalByPositionAndFormat(
          currentRecord, sumExpression.startIndex, sumExpression.endIndex, sumExpression.format
      );

      currentSumByFields[i] = oldValue.add(value);
    }
  }

  /**
   * Update the 'firstRecord' with the corresponding summed value from the 'currentSum'.
   *
   * @param firstRecord the record as byte array.
   * @param currentSumByFields list of all current sums.
   * @param sumExpressions list of all sum expressions.
   */
  private void updateFirstRecordWithSummedFields(byte[] firstRecord,
      BigDecimal[] currentSumByFields, List<SumExpression> sumExpressions) {
    for (int i = 0; i < sumExpressions.size(); i++) {
      SumExpression sumExpression = sumExpressions.get(i);

      int fieldLength = sumExpression.endIndex - sumExpression.startIndex;

      byte[] currentSum;
      if (sumExpression.format.equals("ZD")) {
        // ZD sums are written through longValue(), so any fractional part is dropped. Leading '0'
        // bytes are then stripped so that the fit check below measures significant length.
        currentSum = new DisplayH(currentSumByFields[i].longValue()).getBytes();
        currentSum = extractLeadingZeros(currentSum);
      } else {
        currentSum = toPackedDecimalByteArray(
            currentSumByFields[i].unscaledValue().toString(), fieldLength
        );
      }

      // A shorter sum is right-aligned and padded with '0' characters. A sum longer than the field
      // raises SumOverflowException instead of being truncated.
      if (currentSum.length == fieldLength) {
        replacePartOfByteArray(
            firstRecord, sumExpression.startIndex, currentSum
        );
      } else if (currentSum.length < fieldLength) {
        byte[] leadingZeros = new byte[fieldLength - currentSum.length];
        Arrays.fill(leadingZeros, (byte) '0');

        replacePartOfByteArray(
            firstRecord, sumExpression.startIndex, leadingZeros
        );
        replacePartOfByteArray(
            firstRecord, sumExpression.startIndex + (fieldLength - currentSum.length), currentSum
        );
      } else {
        throw new SumOverflowException("The length of the sum cannot fit into the required space!");
      }

    }
  }

  /**
   * Get a new array without leading zeros by ignoring any leading '0' values.
   *
   * @param arr the array to be extracted.
   * @return the new array without leading zeros.
   */
  private byte[] extractLeadingZeros(byte[] arr) {
    int len = arr.length;
    int lastLeadingZero = 0;
    while (lastLeadingZero < len && arr[lastLeadingZero] == '0') {
      lastLeadingZero++;
    }

    return Arrays.copyOfRange(arr, lastLeadingZero, arr.length);
  }

  /**
   * Extract the big decimal representation by given position and format.
   *
   * @param record the record as byte array.
   * @param startIndex the start index of the given part.
   * @param endIndex the end index of the given part.
   * @param format the format which will be used for representation.
   * @return the big decimal representation of a part from the 'record'.
   */
  private BigDecimal toBigDecimalByPositionAndFormat(byte[] record, int startIndex, int endIndex,
      String format) {
    byte[] value = Arrays.copyOfRange(record, startIndex, endIndex);
    BignumType typeOfNumber;

    switch (format) {
      case "BI":
        typeOfNumber = new Binary();
        break;
      case "ZD":
        typeOfNumber = new DisplayH();
        break;
      case "PD":
        typeOfNumber = new PackedDecimalI();
        break;
      default:
        throw new IllegalArgumentException("Sum field format is invalid! Possible formats: BI, ZD,"
            + " PD, but received: " + format);
    }
    return FieldComparator.toBigDecimal(typeOfNumber, value);
  }

  /**
   * Get each SumExpression from parsed sum fields.
   *
   * @param parsedSumFields given sum fields to be processed.
   * @return all sum expressions representated as SumExpression instance.
   */
  private List<SumExpression> getSumExpressions(List<String> parsedSumFields) {
    if (parsedSumFields == null || parsedSumFields.size() == 1) {
      return new ArrayList<>();
    }

    if (parsedSumFields.size() % 3 != 0) {
      throw new IllegalArgumentException("Parsed sum fields doesn't have the right size - must be"
          + " divisible by 3");
    }

    List<SumExpression> sumExpressions = new ArrayList<>();

    for (int i = 0; i < parsedSumFields.size(); i += 3) {
      SumExpression sumExpression = new SumExpression();
      // Sum fields come in triples of start, length and format. Start is converted to a 0-based
      // index and end is exclusive. Example: "10","4","PD" gives indices 9..13.
      sumExpression.startIndex = Integer.parseInt(parsedSumFields.get(i)) - 1;
      sumExpression.endIndex = sumExpression.startIndex + Integer.parseInt(parsedSumFields.get(i + 1));
      sumExpression.format = parsedSumFields.get(i + 2);
      sumExpressions.add(sumExpression);
    }

    return sumExpressions;
  }

  /**
   * Get a boolean if all sort fields are equal.
   *
   * @param firstRecord the first record as byte array.
   * @param secondRecord the second record as byte array.
   * @param sortFieldSpecs list of all sort fields.
   * @return 'true' if all sort fields are equal, otherwise 'false'.
   */
  private boolean areRecordsEqualOnSortFields(byte[] firstRecord, byte[] secondRecord,
      List<UtilsParser.SortFieldSpec> sortFieldSpecs) {
    for (UtilsParser.SortFieldSpec fieldSpec : sortFieldSpecs) {
      // This compares raw bytes over each 1-based sort field span, not formatted values.
      for (int i = fieldSpec.start - 1; i < fieldSpec.start + fieldSpec.length - 1; i++) {
        if (firstRecord[i] != secondRecord[i]) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Replace a part of the given record with corresponding 'chunk' byte count.
   *
   * @param old the record to be updated.
   * @param startIndex the start index for updating.
   * @param chunk the part of the record to be added.
   */
  private void replacePartOfByteArray(byte[] old, int startIndex, byte[] chunk) {
    ByteBuffer byteBuffer = ByteBuffer.wrap(old);
    // The chunk is written in place into the backing array. A chunk that runs past the array end
    // throws.
    byteBuffer.position(startIndex);
    byteBuffer.put(chunk);
  }

  /**
   * Convert string to packed decimal byte array.
   *
   * @param data the string to be converted.
   * @param byteCount how much bytes will be added to the array.
   * @return packed decimal byte array representation.
   */
  public byte[] toPackedDecimalByteArray(String data, int byteCount) {
    byte[] bytes = new byte[byteCount];

    int length = data.length();
    boolean isNegative = false;
    // The minus sign is stripped before counting digits, so it never takes a digit nibble. data
    // must be non-empty, or charAt(0) throws.
    if (data.charAt(0) == '-'){
      isNegative = true;
      data = data.substring(1);
      --length;
    }
    
    // Packed decimal puts the sign in the low nibble of the last byte, so the digit count must be
    // odd to fill whole bytes. An even count gets a leading '0', so "1234" becomes "01234".
    if (length % 2 == 0) {
        data = '0' + data;
        ++length;
    }

    // number of bytes needed, not including sign
    int neededBytes = (int)((float)(length + 1)/2 + 0.5F);

    // number of bytes we need to discard (will all be zeros)
    int extraBytes = neededBytes - byteCount;

    if (extraBytes < 0) {
        // need to extend data; extra bytes are zeros
        for (int i = 0; i < -extraBytes; i++) {
            bytes[i] = 0;
        }
    } else if (extraBytes > 0) {
        // need to truncate data
        if (!data.substring(0, extraBytes * 2).matches("0*")) {
          throw new SumOverflowException("The length of the sum cannot fit into the required space!");
        }
        data = data.substring(extraBytes * 2);
        length -= extraBytes * 2;
        extraBytes = 0;
    }

    for (int pos = 0; pos < length; pos++) {
      String digit = data.substring(pos, pos + 1);
      // When extraBytes is negative, subtracting it shifts digits right, leaving the leading bytes
      // as zero padding. Example: 2 needed bytes in a byteCount of 4 writes to indices 2 and 3.
      int now  = pos/2 - extraBytes;
      if (pos % 2 == 0) {
        bytes[now] = (byte) (Byte.parseByte(digit) << 4);
      } else {
        bytes[now] |= (Byte.parseByte(digit) & 0x0f);
      }
    }
    
    int PlusSign = 0x0c;
    int MinusSign = 0x0d;
    if (isNegative){
        // This ORs into the low nibble that the odd digit count leaves empty. A trailing D marks
        // negative and C marks positive.
        bytes[byteCount-1] |= MinusSign;
    } else {
        bytes[byteCount-1] |= PlusSign;
    }

    return bytes;
  }

}
