DECLARE
    -- Recompiles the invalid objects of the non-Oracle-maintained schemas and returns the messages -
    -- schema compilation failures, then the errors and warnings the compiler left in ALL_ERRORS.
    -- One callable block - bind 1 is the OUT DBMSOUTPUT_LINESARRAY of messages, bind 2 the largest
    -- number of messages returned.
    PROCEDURE recompile_invalid(p_messages OUT DBMSOUTPUT_LINESARRAY, p_limit IN PLS_INTEGER) IS
        PROCEDURE add_message(p_text IN VARCHAR2) IS
        BEGIN
            IF p_messages.COUNT < p_limit THEN
                p_messages.EXTEND;
                p_messages(p_messages.COUNT) := p_text;
            END IF;
        END;
    BEGIN
        p_messages := DBMSOUTPUT_LINESARRAY();
        FOR s IN (SELECT DISTINCT o.owner
                    FROM all_objects o JOIN all_users u ON u.username = o.owner
                   WHERE o.status = 'INVALID' AND u.oracle_maintained = 'N') LOOP
            BEGIN
                DBMS_UTILITY.COMPILE_SCHEMA(schema => s.owner, compile_all => FALSE);
            EXCEPTION
                WHEN OTHERS THEN
                    add_message(s.owner || ': ' || SQLERRM);
            END;
        END LOOP;
        FOR e IN (SELECT e.owner, e.type, e.name, e.line, e.position, e.attribute, e.text
                    FROM all_errors e JOIN all_users u ON u.username = e.owner
                   WHERE u.oracle_maintained = 'N'
                   ORDER BY e.owner, e.name, e.type, e.sequence) LOOP
            add_message(e.attribute || ' in ' || e.type || ' ' || e.owner || '.' || e.name
                        || ' at ' || e.line || '/' || e.position || ': ' || e.text);
        END LOOP;
    END;
BEGIN
    recompile_invalid(?, ?);
END;
