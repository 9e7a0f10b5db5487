/*
 * Checks an API-model BigQuery table schema against naming and type rules and keeps a message for
 * the most recent failure. isValid stops at the first problem, so the message describes a single
 * field. The message is empty until a check fails, and a later successful call does not reset it.
 */
package io.milerix.gcp.bigquery.metadata;

import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableSchema;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BQSchemaValidator implements SchemaValidator<TableSchema>{
    private final Set<String> bqTypes;
    private String validationErrorMessage = "";

    public BQSchemaValidator(Set<String> bqTypes) {
        this.bqTypes = bqTypes;
    }

    @Override
    public Boolean isValid(TableSchema schema) {

        List<TableFieldSchema> fields = schema.getFields();
        // A null or empty field list is rejected before any per-field check.
        if(CollectionUtils.isEmpty(fields)) {
            validationErrorMessage = "No fields in generated BigQuery schema : " + schema;
            return false;
        }

        // Only top-level fields are examined; the sub-fields of a record are not visited.
        for(TableFieldSchema field : fields){
            String type = field.getType();
            String name = field.getName();
            if(StringUtils.isBlank(type) || StringUtils.isBlank(name)){
                validationErrorMessage = "Found empty name/type for field " + field;
                return false;
            } else {
                // The length is checked before the pattern, so a 129-character name gets the
                // length message even if it also has bad characters.
                if(name.length() > 128){
                    validationErrorMessage = "Column name exceeded limit of 128 characters";
                    return false;
                }
                if(!isValidName(name)){
                    validationErrorMessage = "Not a valid BigQuery Column name : "+ name;
                    return false;
                }
                if(!isValidType(type)){
                    validationErrorMessage = "Not a valid BigQuery Column type : "+ type;
                    return false;
                }
            }
        }
        return true;
    }

    private Boolean isValidName(String name) {

        //Check rule1 : Char ::= [a-zA-Z_0-9]
        //Check rule2 : Name ::=[a-zA-Z_]+[Char*]
        String colNameValidatorString = "[a-zA-Z_]+[a-zA-Z_0-9]*";

        Pattern pattern = Pattern.compile(colNameValidatorString);
        Matcher matcher = pattern.matcher(name);
        return matcher.matches();
    }

    private Boolean isValidType(String type) {
        // The type is looked up in its upper-case and lower-case forms, so "integer" and "INTEGER"
        // both pass when either form is in the set, while a mixed-case set entry such as "Integer"
        // never matches.
        return bqTypes.contains(StringUtils.upperCase(type)) ||
                bqTypes.contains(StringUtils.lowerCase(type));
    }

    public String getValidationErrorMessage() {
        return validationErrorMessage;
    }
}
